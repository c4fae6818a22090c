/*
 * Publisher-facing app-open ad that waits on a coroutine scope for SDK initialization, then
 * validates the ad unit and either builds an AppOpenManager or records a configuration error. load
 * and show check that state. A recorded error or a missing manager is reported through listener
 * callbacks launched on the scope. Otherwise the call is passed to the manager. Listeners set
 * before the manager exists are copied onto it when it is created, and later assignments are
 * forwarded by the property setters. destroy cancels the init job and scope, clears the listeners
 * and tears down the manager.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateAppOpenAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class CXAppOpenAd(private val adUnitId: String) : CloudXAppOpenAd {

    /**
     * Returns false until the init job has created a manager, and after destroy clears it.
     */
    override fun isAdReady(): Boolean = appOpenManager?.isAdReady() ?: false

    override fun setExtraParameter(key: String, value: Any?) {
        // The manager gets a lambda that calls snapshot(), not a snapshot taken at creation, so
        // each call of that lambda reads the extras as they are then.
        pubBidRequestExtras.set(key, value)
    }

    private val logger = CXLogger.forAdUnit("CXAppOpenAd", adUnitId)

    /**
     * Written by destroy and read later by queued coroutines through the isDestroyed lambda passed
     * to resolveQueuedLoad.
     */
    @Volatile
    private var isDestroyed = false

    override var listener: CloudXAppOpenListener? = null
        set(value) {
            field = value
            appOpenManager?.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            appOpenManager?.revenueListener = value
        }

    private val scope = ThreadUtils.createMainScope("CXAppOpenAd")
    private val pubBidRequestExtras = PubBidRequestExtras()

    private var appOpenManager: AppOpenManager? = null
    /**
     * Set only when validation fails; once set, load and show report it and never reach a manager.
     */
    private var adUnitError: CloudXError? = null

    /**
     * Launched at construction; suspends until initState emits Initialized, so while that never
     * happens both appOpenManager and adUnitError stay null.
     */
    private val initJob = scope.launch {
        val initialized = CXSdk.instance.initState
            .first { it is InitializationState.Initialized } as InitializationState.Initialized
        val context = initialized.sdkContext
        when (val configResult = validateAppOpenAdUnit(context.config, adUnitId)) {
            is CXResult.Success -> {
                val adUnit = configResult.value
                val manager = context.appOpenManagerFactory
                    .createAppOpenManager(adUnit) { pubBidRequestExtras.snapshot() }
                // Picks up listeners assigned while initialization was still running.
                manager.listener = listener
                manager.revenueListener = revenueListener
                appOpenManager = manager
            }

            is CXResult.Failure -> {
                val error = configResult.error
                adUnitError = error
                logger.e(error.formattedMessage)
            }
        }
    }

    override fun load() {
        logger.i("load()")
        if (guardDestroyed(isDestroyed, logger, "load")) return

        // A configuration error is final: each load reports it through the scope without retrying.
        adUnitError?.let { error ->
            scope.launch {
                listener?.onAdLoadFailed(adUnitId, error)
            }
            return
        }

        if (appOpenManager == null) {
            // Uninitialized is treated as a case where waiting will not help, so the load fails at
            // once with NOT_INITIALIZED instead of being queued.
            if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
                val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
                logger.e(error.formattedMessage)
                scope.launch {
                    listener?.onAdLoadFailed(adUnitId, error)
                }
                return
            }
            // Initialization is still running: defer the load until the ad unit is resolved.
            scope.launch {
                // Providers are lambdas so the queued load reads the manager, error and destroyed
                // flag as the init job and destroy leave them, not as they were at this call.
                resolveQueuedLoad(
                    initState = CXSdk.instance.initState,
                    initJob = initJob,
                    managerProvider = { appOpenManager },
                    adUnitErrorProvider = { adUnitError },
                    isDestroyed = { isDestroyed },
                    onLoad = { it.load() },
                    onLoadFailed = { error -> listener?.onAdLoadFailed(adUnitId, error) },
                    onManagerUnavailable = {
                        val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                            "AppOpenManager unavailable after initialization",
                        )
                        logger.e(error.formattedMessage)
                        listener?.onAdLoadFailed(adUnitId, error)
                    },
                    logger = logger,
                )
            }
            return
        }

        appOpenManager?.load()
    }

    override fun show(
        activity: Activity,
        placement: String?,
        customData: String?,
    ) {
        logger.i("show(activity)")
        if (guardDestroyed(isDestroyed, logger, "show")) return

        adUnitError?.let { error ->
            scope.launch {
                listener?.onAdDisplayFailed(
                    UnloadedErrorCloudXAd(CloudXAdFormat.APP_OPEN, adUnitId, placement),
                    error,
                )
            }
            return
        }

        // Local copy so the null check and the show call use the same reference.
        val manager = appOpenManager
        if (manager == null) {
            // Show before Initialized yields NOT_INITIALIZED. After Initialized with no manager
            // and no error, the init job has not yet assigned the manager, so it yields
            // AD_NOT_READY.
            val error = if (CXSdk.instance.initState.value !is InitializationState.Initialized) {
                CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            } else {
                CloudXErrorCode.AD_NOT_READY.toCloudXError()
            }
            logger.e(error.formattedMessage)
            scope.launch {
                listener?.onAdDisplayFailed(
                    UnloadedErrorCloudXAd(CloudXAdFormat.APP_OPEN, adUnitId, placement),
                    error,
                )
            }
            return
        }
        manager.show(activity, placement, customData)
    }

    override fun destroy() {
        logger.i("destroy()")
        if (guardDestroyed(isDestroyed, logger, "destroy")) return
        // Set before cancelling so any pending check of the flag sees the ad as destroyed.
        isDestroyed = true
        initJob.cancel()
        scope.cancel()
        // Clearing through the setters also detaches both listeners from the manager before it is
        // destroyed.
        listener = null
        revenueListener = null
        appOpenManager?.destroy()
        appOpenManager = null
    }
}
