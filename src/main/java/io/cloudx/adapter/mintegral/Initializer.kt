package io.cloudx.adapter.mintegral

import android.content.Context
import com.mbridge.msdk.MBridgeConstans
import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Mintegral SDK Initializer
 *
 * Handles initialization of the Mintegral SDK (v17.1.71).
 *
 * - Single-entry in-flight dedup: concurrent init calls yield ONE SDK
 *   init; later callers are queued or get the cached outcome replayed
 * - Foreign-init yield: if another mediator's init is already in flight,
 *   the adapter waits for it to settle instead of calling init itself
 */
internal object Initializer : CloudXAdapterInitializer() {

    internal val initialized = AtomicBoolean(false)

    // Single-entry in-flight dedup state, shared by all callers.
    private val started = AtomicBoolean(false)
    private val completed = AtomicBoolean(false)
    private val pending = mutableListOf<CloudXAdapterInitListener>()
    @Volatile private var completedSuccess = false
    @Volatile private var completedError: CloudXError? = null

    /** Foreign-init probe and polling settings. */
    internal var foreignInitProbe: MintegralForeignInitProbe = DefaultMintegralForeignInitProbe()
    /**
     * Test hooks: interval and cap are shared by the foreign-init poller and the status backstop.
     */
    internal var pollIntervalMs: Long = 100L
    internal var awaitCapMs: Long = 10_000L
    internal var probeScope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        val context = params.context

        // Single-entry dedup: queue or replay instead of calling
        // MBridgeSDK.init() again.
        synchronized(pending) {
            // MBridge's own status covers an SDK inited before our first call.
            if (mbridgeStatusCompleted()) {
                logger.d("Mintegral SDK already initialized (status COMPLETED)")
                initialized.set(true)
                listener.onInitialized()
                return
            }
            if (completed.get()) {
                logger.d("Mintegral SDK init already resolved; replaying cached result")
                replay(listener)
                return
            }
            // Exactly one caller wins this CAS and goes on to init; the rest are queued and
            // notified by resolve().
            if (!started.compareAndSet(false, true)) {
                logger.d("Mintegral SDK init in flight; queueing listener")
                pending.add(listener)
                return
            }
            // The winning caller is queued too, so it is notified through resolve() like everyone
            // else.
            pending.add(listener)
        }

        // Extract server extras
        val serverExtras = params.serverExtras
        val applicationId = getMintegralAppId(serverExtras)
        val applicationKey = getMintegralAppKey(serverExtras)
        val testMode = params.testMode
        // Validate required parameters
        if (applicationId.isNullOrEmpty()) {
            logger.e("Mintegral appId is null or empty")
            resolve(false, CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral appId is null or empty"))
            return
        }

        if (applicationKey.isNullOrEmpty()) {
            logger.e("Mintegral appKey is null or empty")
            resolve(false, CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral appKey is null or empty"))
            return
        }

        // Enable debug logging before initialization if in test mode
        MBridgeConstans.DEBUG = testMode

        // Set channel code
        setChannelCode(logger)

        // Initialize Mintegral SDK
        val msdk = MBridgeSDKFactory.getMBridgeSDK()
        logger.d("Initializing Mintegral SDK v17.1.71 with appId: $applicationId, testMode: $testMode")

        val map = msdk.getMBConfigurationMap(applicationId, applicationKey)

        // If another mediator's init is already in flight, yield to it
        // instead of calling init again; a failing probe falls through.
        val foreignInitInFlight = try {
            foreignInitProbe.isInitInFlight(msdk)
        } catch (t: Throwable) {
            logger.w("Foreign-init probe threw: ${t.message}; falling through to direct init")
            null
        }

        // Only a definite true yields; false or a probe failure (null) falls through to a direct
        // init.
        if (foreignInitInFlight == true) {
            logger.i("CloudX detected a foreign Mintegral init in flight; yielding and polling for it to settle")
            pollForeignInitAndResolve(msdk, logger)
            return
        }

        // The application context is passed so the SDK holds no Activity reference.
        callSdkInit(msdk, map, context.applicationContext, logger)
    }

    /**
     * Waits, up to [awaitCapMs], for a foreign mediator's in-flight init to
     * settle, then resolves from the SDK status.
     */
    private fun pollForeignInitAndResolve(sdk: MBridgeSDK, logger: CloudXLogger) {
        probeScope.launch {
            val settled =
                withTimeoutOrNull(awaitCapMs) {
                    // The first check waits one interval, so with the defaults there are at most
                    // about 100 probes (10_000 / 100) before the cap.
                    delay(pollIntervalMs)
                    // A null probe result (probe threw) keeps polling; only an explicit false ends
                    // the loop, otherwise the timeout does.
                    while (foreignInitInFlight(sdk, logger) != false) {
                        delay(pollIntervalMs)
                    }
                    true
                }
            when {
                // Success is taken from the SDK's own status first, then from the probe's inited
                // flag; a settle without either is a failure.
                settled == true && mbridgeStatusCompleted(sdk) -> {
                    logger.i("Foreign Mintegral init settled successfully; CloudX resolving success")
                    initialized.set(true)
                    resolve(true, null)
                }
                settled == true && foreignInitSdkInitialized(sdk) -> {
                    logger.i("Foreign Mintegral init settled successfully; CloudX resolving success")
                    initialized.set(true)
                    resolve(true, null)
                }
                settled == true -> {
                    logger.e("Foreign Mintegral init settled without success")
                    resolve(
                        false,
                        CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("Mintegral SDK init settled by a foreign mediator without success"),
                    )
                }
                else -> {
                    logger.e("CloudX yielded to a foreign Mintegral init but it did not settle within ${awaitCapMs}ms")
                    resolve(
                        false,
                        CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("Mintegral SDK init by a foreign mediator did not settle within ${awaitCapMs}ms"),
                    )
                }
            }
        }
    }

    /** Issue the actual MBridgeSDK.init with the CloudX status listener. */
    private fun callSdkInit(sdk: MBridgeSDK, configMap: Map<String, String>, appContext: Context, logger: CloudXLogger) {
        val statusListener =
            object : SDKInitStatusListener {
                override fun onInitSuccess() {
                    logger.d("Mintegral SDK v17.1.71 initialized successfully")
                    initialized.set(true)
                    resolve(true, null)
                }

                override fun onInitFail(errorMessage: String?) {
                    // A null message from the SDK is replaced so the error always has text.
                    val message = errorMessage ?: "Unknown initialization error"
                    logger.e("Mintegral SDK failed to initialize: $message")
                    resolve(false, CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(message))
                }
            }
        try {
            sdk.init(configMap, appContext, statusListener)
        } catch (t: Throwable) {
            // A throwing init resolves failure now; a listener callback arriving later is ignored
            // by resolve().
            logger.e("Mintegral SDK init threw: ${t.message}")
            resolve(false, CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(t.message))
        }
        // Race backstop: a foreign mediator may orphan our statusListener
        // while MBridge's own initialized status still settles.
        if (!completed.get()) {
            armReverseRaceBackstop(sdk, logger)
        }
    }

    private fun foreignInitInFlight(
        sdk: MBridgeSDK,
        logger: CloudXLogger,
    ): Boolean? =
        try {
            foreignInitProbe.isInitInFlight(sdk)
        } catch (t: Throwable) {
            logger.w("Foreign-init probe threw mid-poll: ${t.message}; keep polling")
            null
        }

    private fun foreignInitSdkInitialized(sdk: MBridgeSDK): Boolean =
        foreignInitProbe.isSdkInited(sdk) == true

    /**
     * Polls MBridge's own status, up to [awaitCapMs], in case our listener
     * was orphaned by a foreign mediator and never fires.
     */
    private fun armReverseRaceBackstop(sdk: MBridgeSDK, logger: CloudXLogger) {
        probeScope.launch {
            withTimeoutOrNull(awaitCapMs) {
                // The backstop can only resolve success; a foreign failure that never reaches our
                // listener leaves listeners pending after the cap.
                while (!completed.get()) {
                    delay(pollIntervalMs)
                    // If already done, don't bother checking
                    if (completed.get()) return@withTimeoutOrNull

                    if (mbridgeStatusCompleted(sdk)) {
                        logger.i("Mintegral init resolved via status backstop (our listener was likely orphaned by a foreign mediator)")
                        initialized.set(true)
                        resolve(true, null)
                        return@withTimeoutOrNull
                    }
                }
            }
        }
    }

    /** Deliver the cached outcome to a late listener. */
    private fun replay(listener: CloudXAdapterInitListener) {
        // Called only after completed is set under the lock, so completedSuccess and
        // completedError are already written.
        if (completedSuccess) {
            listener.onInitialized()
        } else {
            listener.onInitializationFailed(
                completedError ?: CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("Mintegral init failed (no detail)"),
            )
        }
    }

    /** Mark the gate resolved and notify all queued listeners. */
    private fun resolve(success: Boolean, error: CloudXError?) {
        val toNotify =
            synchronized(pending) {
                // Only the first resolve wins; later calls from the listener, the backstop or the
                // poller return here, so each queued listener is notified exactly once.
                if (!completed.compareAndSet(false, true)) return
                completedSuccess = success
                completedError = error
                // Listeners are copied and notified outside the lock, so a callback that re-enters
                // initialize() cannot deadlock on pending.
                val snapshot = pending.toList()
                pending.clear()
                snapshot
            }
        for (listener in toNotify) {
            if (success) listener.onInitialized() else listener.onInitializationFailed(
                error ?: CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("Mintegral init failed (no detail)"),
            )
        }
    }

    private fun setChannelCode(logger: CloudXLogger) {
        // Any reflection failure is logged and ignored; init goes ahead without the channel code.
        try {
            val aaClass = Class.forName("com.mbridge.msdk.foundation.same.net.Aa")
            val setChannelMethod = aaClass.getDeclaredMethod("b", String::class.java)
            setChannelMethod.isAccessible = true
            setChannelMethod.invoke(null, "Y+H6DFttYrPQYcIAicKwJQKQYrN=")
            logger.d("Channel code set successfully")
        } catch (t: Throwable) {
            logger.w("Failed to set channel code: ${t.message}")
        }
    }
}
