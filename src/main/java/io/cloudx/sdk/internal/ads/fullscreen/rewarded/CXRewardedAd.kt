/*
 * Wraps one rewarded ad unit so callers can set listeners, load and show before the SDK has
 * finished initializing. A coroutine started at construction waits for the initialized state,
 * validates the ad unit against the config, and then either builds a manager or records a config
 * error that every later load and show reports. Listeners set before the manager exists are stored
 * here and copied onto it when it is built. Once it exists, load, show and readiness checks
 * delegate to it; until then, load either fails at once or is queued. Listener callbacks are
 * launched on scope rather than called inline, and destroy cancels that work and releases the
 * manager.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateRewardedAdUnit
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
 * Public-facing rewarded ad wrapper.
 *
 * - Listener and revenue listener are forwarded to the backing [CloudXRewardedAd] manager.
 *
 * If initialization has not completed, `load()` is queued and
 * resolved after initialization via [initJob].
 */
internal class CXRewardedAd(
    private val adUnitId: String,
) : CloudXRewardedAd {

    private val logger: CloudXLogger = CXLogger.forAdUnit("CXRewardedAd", adUnitId)
    @Volatile
    private var isDestroyed = false
    private val scope: CoroutineScope = ThreadUtils.createMainScope("CXRewardedAd")
    private val pubBidRequestExtras = PubBidRequestExtras()
    private var adUnitError: CloudXError? = null
    private var rewardedManager: CloudXRewardedAd? = null
    /**
     * The cast cannot fail because first only returns a state that passed the is Initialized test;
     * if destroy cancels this job first, neither the manager nor the error is ever set.
     */
    private val initJob: Job = scope.launch {
        val state = CXSdk.instance.initState
            .first { it is InitializationState.Initialized } as InitializationState.Initialized
        when (val result = validateRewardedAdUnit(state.sdkContext.config, adUnitId)) {
            is CXResult.Success -> {
                val manager = state.sdkContext.rewardedManagerFactory
                    .createRewardedManager(result.value) { pubBidRequestExtras.snapshot() }
                // Copies listeners assigned before initialization finished; the setters below
                // forward any later changes.
                manager.listener = listener
                manager.revenueListener = revenueListener
                rewardedManager = manager
            }

            is CXResult.Failure -> {
                adUnitError = result.error
                logger.e(result.error.formattedMessage)
            }
        }
    }

    override var listener: CloudXRewardedListener? = null
        set(value) {
            field = value
            // While the manager is null the value is only kept in the field, and the initJob picks
            // it up when the manager is built.
            rewardedManager?.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            rewardedManager?.revenueListener = value
        }

    override fun load() {
        logger.i("load()")
        if (guardDestroyed(isDestroyed, logger, "load")) return
        // A config validation failure never clears, so each load reports it again.
        adUnitError?.also {
            scope.launch {
                listener?.onAdLoadFailed(adUnitId, it)
            }
            return
        }
        // The run block is reached only while no manager exists yet.
        rewardedManager?.load() ?: run {
            // Only the Uninitialized state fails at once; any other state without a manager hands
            // the load to resolveQueuedLoad, which waits on initJob and then reads the manager,
            // error and destroyed flag through the providers.
            if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
                val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
                logger.e(error.formattedMessage)
                scope.launch {
                    listener?.onAdLoadFailed(adUnitId, error)
                }
                return
            }
            scope.launch {
                resolveQueuedLoad(
                    initState = CXSdk.instance.initState,
                    initJob = initJob,
                    managerProvider = { rewardedManager },
                    adUnitErrorProvider = { adUnitError },
                    isDestroyed = { isDestroyed },
                    onLoad = { it.load() },
                    onLoadFailed = { error -> listener?.onAdLoadFailed(adUnitId, error) },
                    onManagerUnavailable = {
                        val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                            "RewardedManager unavailable after initialization",
                        )
                        logger.e(error.formattedMessage)
                        listener?.onAdLoadFailed(adUnitId, error)
                    },
                    logger = logger,
                )
            }
        }
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        logger.i("show(activity)")
        if (guardDestroyed(isDestroyed, logger, "show")) return
        adUnitError?.also {
            scope.launch {
                listener?.onAdDisplayFailed(
                    UnloadedErrorCloudXAd(
                        adFormat = CloudXAdFormat.REWARDED,
                        adUnitId = adUnitId,
                        placement = placement,
                    ),
                    it,
                )
            }
            return
        }
        if (rewardedManager != null) {
            rewardedManager?.show(activity, placement, customData)
            return
        }
        // Unlike load, show is not queued: any state other than Initialized, including one still
        // in progress, reports NOT_INITIALIZED.
        if (CXSdk.instance.initState.value !is InitializationState.Initialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch {
                listener?.onAdDisplayFailed(
                    UnloadedErrorCloudXAd(
                        adFormat = CloudXAdFormat.REWARDED,
                        adUnitId = adUnitId,
                        placement = placement,
                    ),
                    error,
                )
            }
        }
    }

    /**
     * Returns false until the manager has been built.
     */
    override fun isAdReady(): Boolean = rewardedManager?.isAdReady() ?: false

    override fun setExtraParameter(key: String, value: Any?) {
        // Stored in the shared extras that the manager reads through the snapshot lambda.
        pubBidRequestExtras[key] = value
    }

    override fun destroy() {
        logger.i("destroy()")
        if (guardDestroyed(isDestroyed, logger, "destroy")) return
        // Set before cancelling so a queued load sees the destroyed flag through its provider.
        isDestroyed = true
        initJob.cancel()
        scope.cancel()
        // Going through the setters also clears the listeners on the manager before it is
        // destroyed.
        listener = null
        revenueListener = null
        rewardedManager?.destroy()
        rewardedManager = null
    }
}
