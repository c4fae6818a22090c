package io.cloudx.adapter.inmobi

import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Gate for [InMobiSdk.init]: lets exactly **one** real init call go to the
 * InMobi SDK and replays its result to every listener queued behind it once
 * `onInitializationComplete` fires. After resolution, later callers short-
 * circuit to the cached result without touching [InMobiSdk.init].
 *
 * When the SDK is already initialized ([InMobiSdk.isSDKInitialized]) the
 * listener fires immediately and the gate is not touched.
 */
internal object Initializer : CloudXAdapterInitializer() {
    /**
     * Set once by the first caller that gets past the cached checks; every caller after it is
     * queued in pending instead of starting a second init.
     */
    private val started = AtomicBoolean(false)
    private val completed = AtomicBoolean(false)
    /**
     * Doubles as the lock for the whole gate: the started, completed and cached-result checks and
     * the queue changes all run under synchronized(pending).
     */
    private val pending = mutableListOf<CloudXAdapterInitListener>()

    @Volatile
    private var completedSuccess: Boolean = false

    /** Init error recorded at completion. Replayed to every caller that
     *  arrives after `completed` is set, so a later caller never gets
     *  `onInitialized()` despite a recorded init failure. */
    @Volatile
    private var completedError: CloudXError? = null

    fun getPartnerName(): String? = partnerName

    @Volatile
    private var partnerName: String? = null

    /**
     * Order inside the lock matters: an already-initialized SDK wins, then a cached result, then
     * queueing behind an init in flight. The lock is released before InMobiSdk.init is called.
     */
    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        val ctx = params.context
        val extras = params.serverExtras
        val testMode = params.testMode
        // Written on every call, even one that returns early, so the last caller's extras set the
        // partner name.
        partnerName = getInMobiPartnerName(extras)

        synchronized(pending) {
            if (InMobiSdk.isSDKInitialized()) {
                logger.d("InMobi SDK already initialized")
                listener.onInitialized()
                return
            }
            if (completed.get()) {
                // A prior init call already resolved; replay its result
                // (or its recorded error) directly to this listener.
                logger.d("InMobi SDK init already resolved; replaying cached result")
                if (completedSuccess) {
                    listener.onInitialized()
                } else {
                    listener.onInitializationFailed(
                        completedError
                            ?: toCloudXError(
                                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR,
                                "InMobi init failed (no detail)"
                            )
                    )
                }
                return
            }
            if (!started.compareAndSet(false, true)) {
                logger.d("InMobi SDK init in flight; queueing listener")
                pending.add(listener)
                return
            }
            // The first caller queues itself too, so resolve notifies it together with everyone
            // queued behind it.
            pending.add(listener)
        }

        val accountId = getInMobiAccountId(extras)
        // A missing account id resolves the gate as failed. Later callers replay that failure and
        // never retry init.
        if (accountId.isNullOrEmpty()) {
            val err = "InMobi account ID is null or empty"
            logger.e(err)
            resolve(success = false, error = toCloudXError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, err))
            return
        }

        // Placement ids are only logged here; they are not passed to init.
        val placementIds = getInMobiPlacementIds(extras)

        logger.d("Initializing InMobi SDK with account id: $accountId")
        logger.d("Partner name (tp): ${getPartnerName() ?: "nil"}")
        logger.d("Placement IDs: ${placementIds ?: "nil"}")

        // A throwing init still resolves the gate (and everything queued
        // behind it) instead of stranding init callbacks.
        try {
            // Verbose SDK logging only in test mode.
            InMobiSdk.setLogLevel(
                if (testMode) InMobiSdk.LogLevel.DEBUG else InMobiSdk.LogLevel.ERROR
            )
            InMobiSdk.init(ctx.applicationContext, accountId, null, object : SdkInitializationListener {
                override fun onInitializationComplete(error: Error?) {
                    if (error == null) {
                        logger.d("InMobi SDK v${InMobiSdk.getVersion()} initialized successfully")
                        resolve(success = true, error = null)
                    } else {
                        logger.e("InMobi SDK failed to initialize: ${error.message}")
                        resolve(success = false, error = toCloudXError(CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR, error.message))
                    }
                }
            })
        } catch (t: Throwable) {
            logger.e("InMobi SDK init threw: ${t.message}")
            resolve(success = false, error = toCloudXError(CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR, t.message))
            return
        }
    }

    /**
     * Flags are written before completed is set and before the queue is drained, all under the
     * lock. A caller arriving afterwards therefore sees the cached result and is never added to a
     * list that has already been drained.
     */
    internal fun resolve(success: Boolean, error: CloudXError?) {
        val toNotify = synchronized(pending) {
            completedSuccess = success
            completedError = error
            completed.set(true)
            val snapshot = pending.toList()
            pending.clear()
            snapshot
        }
        // Listeners are called outside the lock, so a callback that calls initialize again cannot
        // block on pending.
        toNotify.forEach { listener ->
            if (success) {
                listener.onInitialized()
            } else {
                listener.onInitializationFailed(
                    error ?: toCloudXError(
                        CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR,
                        "InMobi init failed (no detail)"
                    )
                )
            }
        }
    }
}
