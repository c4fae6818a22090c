/*
 * Loads and renders native ads for one ad unit. It waits for SDK initialization, validates the ad
 * unit, and then builds a NativeManager that does the actual loading. A coroutine started at
 * construction in a main-thread scope stores either that manager or a validation error. Loads
 * requested before the coroutine finishes are queued through resolveQueuedLoad against the same
 * job. Placement, custom data and both extras maps reach the manager through provider lambdas, so
 * values set after construction are still read when the manager invokes them.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateNativeAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Native-ad loader. Validation and per-format wiring happen in a single async `initJob`,
 * while `loadAd()` queues onto it via [resolveQueuedLoad] so both API orderings work.
 *
 * The loader's typed callbacks ([nativeAdListener] / [revenueListener]) are plain
 * property setters that mirror onto the resolved [NativeManager].
 */
internal class CXNativeAdLoader(private val adUnitId: String) : CloudXNativeAdLoader {

    private val logger = CXLogger.forAdUnit("CXNativeAdLoader", adUnitId)
    private val scope = ThreadUtils.createMainScope(tag = "CXNativeAdLoader")

    @Volatile private var isDestroyed = false
    /**
     * Assigned only by initJob after successful validation and cleared by destroy(). Null means
     * initialization is pending, validation failed, or the loader was destroyed.
     */
    private var nativeManager: NativeManager? = null
    private var placement: String? = null
    private var customData: String? = null
    /**
     * Set only when validation fails. From then on loadInternal reports this error directly
     * instead of queuing the load.
     */
    private var adUnitError: CloudXError? = null

    /**
     * Written by setExtraParameter. The manager receives its snapshot function, not a copy, so
     * later writes are visible to subsequent snapshots.
     */
    private val pubBidRequestExtras = PubBidRequestExtras()

    /**
     * Free-form local extras set via [setLocalExtraParameter]; merged with the reserved
     * `video_*` keys in [buildAdapterLocalExtras].
     */
    private val adapterLocalExtras: MutableMap<String, Any> = ConcurrentHashMap()

    // Launched in [scope] and cancelled on destroy, so the init coroutine can't outlive the loader.
    private val initJob: Job = scope.launch {
        // Suspends until initState emits Initialized, so the loader can be built before SDK init
        // completes. The cast cannot fail because first() returns only a value matching the
        // predicate.
        val sdkContext = CXSdk.instance.initState
            .first { it is InitializationState.Initialized }
            .let { (it as InitializationState.Initialized).sdkContext }
        val validated = validateNativeAdUnit(sdkContext.config, adUnitId)
        when (validated) {
            is CXResult.Success -> {
                val config = validated.value
                // Lambdas rather than current values, so setPlacement and setCustomData calls made
                // after this point are still seen by later loads.
                val createdNativeManager = sdkContext
                    .nativeManagerFactory
                    .createNativeManager(
                        adUnit = config,
                        placementProvider = { placement },
                        customDataProvider = { customData },
                        pubBidRequestExtrasProvider = pubBidRequestExtras::snapshot,
                        adapterLocalExtrasProvider = { buildAdapterLocalExtras() },
                    )

                // Copies listeners that were assigned before the manager existed. Later
                // assignments are forwarded by the property setters below.
                createdNativeManager.nativeAdListener = nativeAdListener
                createdNativeManager.revenueListener = revenueListener
                nativeManager = createdNativeManager
            }

            is CXResult.Failure -> {
                adUnitError = validated.error
                logger.e(validated.error.formattedMessage)
            }
        }
    }

    /**
     * The backing field is also what loadInternal and render use to report failures when no
     * manager is available yet.
     */
    override var nativeAdListener: CloudXNativeAdListener? = null
        set(value) {
            field = value
            nativeManager?.nativeAdListener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            nativeManager?.revenueListener = value
        }

    @Volatile
    override var isStartVideoUnmuted: Boolean = false

    @Volatile
    override var isVideoFullScreenDisabled: Boolean = false

    @Volatile
    override var isVideoMediaControlsHidden: Boolean = false

    override fun loadAd() {
        logger.i("loadAd()")
        if (guardDestroyed(isDestroyed, logger, "loadAd")) return
        loadInternal(adView = null)
    }

    override fun loadAd(adView: CloudXNativeAdView) {
        logger.i("loadAd(adView)")
        if (guardDestroyed(isDestroyed, logger, "loadAd")) return
        loadInternal(adView = adView)
    }

    override fun render(adView: CloudXNativeAdView, ad: CloudXAd) {
        logger.i("render()")
        if (guardDestroyed(isDestroyed, logger, "render")) return
        val mgr = nativeManager
        if (mgr != null) {
            mgr.render(adView, ad)
        } else {
            // With no manager, render reports through onNativeAdLoadFailed, since the listener has
            // no separate render-failure callback.
            val error = CloudXErrorCode.AD_NOT_READY.toCloudXError("render() called before ad loaded or SDK initialized")
            logger.e(error.formattedMessage)
            nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
        }
    }

    override fun destroy(ad: CloudXAd) {
        logger.i("destroy(ad)")
        if (guardDestroyed(isDestroyed, logger, "destroy(ad)")) return
        val mgr = nativeManager
        if (mgr != null) {
            mgr.destroyAd(ad)
        } else {
            // No manager means no ad was loaded through this loader, so there is nothing to
            // release.
            logger.w("destroy(ad) called but NativeManager not yet available — nothing to clean up")
        }
    }

    override fun destroy() {
        logger.i("destroy()")
        if (guardDestroyed(isDestroyed, logger, "destroy")) return
        // Setting this flag first makes queued loads that check isDestroyed stop. Nulling the
        // listeners goes through their setters, so the manager's listeners are cleared before it
        // is destroyed.
        isDestroyed = true
        nativeAdListener = null
        revenueListener = null
        nativeManager?.destroy()
        nativeManager = null
        // Cancels the init coroutine if it is still waiting for SDK init, so it never assigns a
        // manager after destroy.
        initJob.cancel()
        scope.cancel()
    }

    override fun setPlacement(placement: String) {
        this.placement = placement
    }

    override fun setCustomData(value: String?) {
        customData = value
    }

    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras[key] = value
    }

    override fun setLocalExtraParameter(key: String, value: Any?) {
        // Blank keys are dropped. A null value removes the key instead of storing null, which the
        // non-null map cannot hold.
        if (key.isBlank()) {
            logger.w("Ignoring local extra parameter with empty key")
            return
        }
        if (value == null) {
            adapterLocalExtras.remove(key)
        } else {
            adapterLocalExtras[key] = value
        }
    }

    /**
     * Builds the per-auction local-extras map: the user's free-form parameters merged with
     * the reserved `video_*` keys derived from [isStartVideoUnmuted] /
     * [isVideoFullScreenDisabled] / [isVideoMediaControlsHidden]. Only
     * `true` is emitted; `false` produces no entry. Reserved keys override
     * any same-named value set via [setLocalExtraParameter].
     */
    internal fun buildAdapterLocalExtras(): Map<String, Any> = HashMap<String, Any>(adapterLocalExtras).apply {
        // Example: the user sets video_start_unmuted to false. If isStartVideoUnmuted is true, the
        // result holds true. If the flag is false, the user's false value passes through
        // unchanged.
        if (isVideoFullScreenDisabled) put(KEY_VIDEO_FULLSCREEN_DISABLED, true)
        if (isStartVideoUnmuted) put(KEY_START_VIDEO_UNMUTED, true)
        if (isVideoMediaControlsHidden) put(KEY_VIDEO_MEDIA_CONTROLS_HIDDEN, true)
    }

    companion object {
        /**
         * Reserved local-extras keys emitted from the typed video-behavior properties
         * (see [buildAdapterLocalExtras]).
         */
        internal const val KEY_VIDEO_FULLSCREEN_DISABLED = "video_disable_fullscreen"
        internal const val KEY_START_VIDEO_UNMUTED = "video_start_unmuted"
        internal const val KEY_VIDEO_MEDIA_CONTROLS_HIDDEN = "video_hide_media_controls"
    }

    private fun loadInternal(adView: CloudXNativeAdView?) {
        // Validation error already known -- skip queuing and deliver asynchronously on scope.
        adUnitError?.let {
            // Delivered in a launched coroutine rather than inline, so the callback does not run
            // inside the loadAd call.
            scope.launch { nativeAdListener?.onNativeAdLoadFailed(adUnitId, it) }
            return
        }

        // Fast path: once initialized, loads go straight to the manager without queuing.
        val mgr = nativeManager
        if (mgr != null) {
            mgr.load(adView = adView)
            return
        }
        // Only the Uninitialized state fails immediately. Any other state means init may still
        // finish, so the load is queued.
        val sdkState = CXSdk.instance.initState.value
        if (sdkState is InitializationState.Uninitialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch { nativeAdListener?.onNativeAdLoadFailed(adUnitId, error) }
            return
        }

        scope.launch {
            // Receives providers instead of values, so manager, error and destroyed state are read
            // at the moment resolveQueuedLoad calls them. The three callbacks cover a usable
            // manager, a known error, and a manager still missing after init.
            resolveQueuedLoad(
                initState = CXSdk.instance.initState,
                initJob = initJob,
                managerProvider = { nativeManager },
                adUnitErrorProvider = { adUnitError },
                isDestroyed = { isDestroyed },
                onLoad = { it.load(adView = adView) },
                onLoadFailed = { error -> nativeAdListener?.onNativeAdLoadFailed(adUnitId = adUnitId, error = error) },
                onManagerUnavailable = {
                    val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError("NativeManager unavailable after initialization")
                    logger.e(error.formattedMessage)
                    nativeAdListener?.onNativeAdLoadFailed(adUnitId = adUnitId, error = error)
                },
                logger = logger,
            )
        }
    }

}
