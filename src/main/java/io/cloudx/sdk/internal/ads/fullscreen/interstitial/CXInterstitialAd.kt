package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateInterstitialAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Public-facing interstitial ad wrapper.
 *
 * - Listener and revenue listener are forwarded to the backing [CloudXInterstitialAd] manager.
 *
 * If initialization has not completed, `load()` is queued and resolved after initialization via
 * [initJob].
 */
internal class CXInterstitialAd(
    private val adUnitId: String,
) : CloudXInterstitialAd {

    private val logger: CloudXLogger = CXLogger.forAdUnit("CXInterstitialAd", adUnitId)
    /**
     * Written by destroy() and read by load(), by show() and by the queued load's isDestroyed
     * check, which may run on another thread.
     */
    @Volatile
    private var isDestroyed = false
    private val scope: CoroutineScope = ThreadUtils.createMainScope("CXInterstitialAd")
    private val pubBidRequestExtras = PubBidRequestExtras()
    /**
     * Both are set only by initJob. It sets one of them and returns, so after init at most one is
     * non-null.
     */
    private var adUnitError: CloudXError? = null
    private var interstitialManager: CloudXInterstitialAd? = null

    /**
     * Waits for the first Initialized state and then builds the manager or records adUnitError.
     * destroy() cancels this job, so a wrapper destroyed before init finishes never creates a
     * manager.
     */
    private val initJob: Job = scope.launch {
        // The cast holds because first returns only a value that matches its predicate.
        val state = CXSdk.instance.initState
            .first { it is InitializationState.Initialized } as InitializationState.Initialized
        // Missing and wrong-format ad units are both reported as INVALID_AD_UNIT.
        val adUnit = when (val result = validateInterstitialAdUnit(state.sdkContext.config, adUnitId)) {
            is CXResult.Success -> result.value
            is CXResult.Failure -> {
                adUnitError = result.error
                logger.e(result.error.formattedMessage)
                return@launch
            }
        }
        // The extras go in as a provider, so each bid request snapshots the parameters as they are
        // then, including ones set after the manager was built.
        val manager = state.sdkContext.interstitialManagerFactory
            .createInterstitialManager(adUnit) { pubBidRequestExtras.snapshot() }
        // Listeners set before init finished are kept in the backing fields; they are copied
        // here so the new manager still gets callbacks registered earlier.
        manager.listener = listener
        manager.revenueListener = revenueListener
        interstitialManager = manager
    }

    override var listener: CloudXInterstitialListener? = null
        set(value) {
            field = value
            interstitialManager?.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            interstitialManager?.revenueListener = value
        }

    override fun load() {
        logger.i("load()")
        if (guardDestroyed(isDestroyed, logger, "load")) return
        // A failed ad unit validation is permanent for this wrapper, so every load fails with the
        // same error, delivered through scope rather than inline.
        adUnitError?.let { error ->
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }
        // Read once so that the null check and the call use the same reference.
        val manager = interstitialManager
        if (manager != null) {
            manager.load()
            return
        }
        // Only Uninitialized fails at once; any other state queues the load until init settles.
        if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }
        // resolveQueuedLoad gets providers rather than values, so the manager, the ad unit error
        // and the destroyed flag are read after init has settled, not now.
        scope.launch {
            resolveQueuedLoad(
                initState = CXSdk.instance.initState,
                initJob = initJob,
                managerProvider = { interstitialManager },
                adUnitErrorProvider = { adUnitError },
                isDestroyed = { isDestroyed },
                onLoad = { it.load() },
                onLoadFailed = { error -> listener?.onAdLoadFailed(adUnitId, error) },
                onManagerUnavailable = {
                    val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                        "InterstitialManager unavailable after initialization",
                    )
                    logger.e(error.formattedMessage)
                    listener?.onAdLoadFailed(adUnitId, error)
                },
                logger = logger,
            )
        }
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        logger.i("show(activity)")
        if (guardDestroyed(isDestroyed, logger, "show")) return
        val manager = interstitialManager
        if (manager != null && adUnitError == null) {
            manager.show(activity, placement, customData)
            return
        }
        // show() is never queued: a config error is reported as is, otherwise NOT_INITIALIZED
        // before init completes and AD_NOT_READY after.
        val error = adUnitError
            ?: if (CXSdk.instance.initState.value !is InitializationState.Initialized) {
                CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            } else {
                CloudXErrorCode.AD_NOT_READY.toCloudXError()
            }
        logger.e(error.formattedMessage)
        // The listener is read when the coroutine runs. A destroy() before then cancels the scope,
        // and the failure is never delivered.
        scope.launch {
            listener?.onAdDisplayFailed(
                UnloadedErrorCloudXAd(CloudXAdFormat.INTERSTITIAL, adUnitId, placement),
                error,
            )
        }
    }

    /**
     * Reads false until the manager exists and after destroy().
     */
    override fun isAdReady(): Boolean = interstitialManager?.isAdReady() ?: false

    override fun setExtraParameter(key: String, value: Any?) {
        // Stored here rather than forwarded, so values set before the manager exists still reach
        // its bid requests through the snapshot provider.
        pubBidRequestExtras.set(key, value)
    }

    override fun destroy() {
        logger.i("destroy()")
        if (guardDestroyed(isDestroyed, logger, "destroy")) return
        // Set first, so a load or show racing with teardown is rejected by guardDestroyed.
        isDestroyed = true
        // Cancelling the scope also drops pending listener deliveries and any queued load that is
        // still waiting.
        initJob.cancel()
        scope.cancel()
        // These setters also forward null to the manager before it is destroyed.
        listener = null
        revenueListener = null
        // Destroyed only after both listeners are cleared, so callbacks raised during teardown
        // reach no publisher listener.
        interstitialManager?.destroy()
        interstitialManager = null
    }
}
