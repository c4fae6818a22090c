/*
 * Builds this view's AdViewManager on its own scope once the SDK first reports Initialized, after
 * checking that the configured ad unit matches the view's format. Until then, setters keep their
 * values in fields. The manager later reads these through providers or receives them in initJob.
 * load() either fails at once, calls the manager, or hands the request to resolveQueuedLoad. View
 * callbacks recompute onScreen, which the manager observes as bannerVisibility, and destroy() is
 * final.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The SDK's banner / MREC view. It is the [CXAdViewContainer] its banners are attached to, and
 * reports its own on-screen visibility to the [AdViewManager], whose refresh timer runs only while
 * the view is visible.
 *
 * The manager is built once the SDK is initialized; until then listeners, placement and custom
 * data are kept here, and `load()` is queued via [resolveQueuedLoad].
 */
internal class CXAdView(
    context: Context,
    private val adUnitId: String,
    private val adType: AdType.AdView,
) : CloudXAdView(context), CXAdViewContainer {

    private val logger: CloudXLogger = CXLogger.forAdUnit("CXAdView", adUnitId)
    /**
     * Runs initJob, queued loads and failure callbacks; cancelling it in destroy drops any of
     * these that are still pending.
     */
    private val scope: CoroutineScope = ThreadUtils.createMainScope("CXAdView")

    /**
     * Volatile because queued loads read it later through a lambda. It is set only by destroy and
     * never reset.
     */
    @Volatile
    private var isDestroyed = false
    /**
     * Null before initJob finishes, after destroy, and for good when adUnitError is set.
     */
    private var adViewManager: AdViewManager? = null
    /**
     * Set only by initJob; once set, every load reports this error.
     */
    private var adUnitError: CloudXError? = null
    /**
     * Read through placementProvider each time the manager asks, so a later setPlacement still
     * takes effect.
     */
    private var placement: String? = null
    private var customData: String? = null
    /**
     * The manager gets a reference to its snapshot method, not a copy of the current values.
     */
    private val pubBidRequestExtras = PubBidRequestExtras()

    // Whether this view is attached, shown and in a visible window.
    private val onScreen = MutableStateFlow(false)

    // The manager's auto-refresh state requested before the manager existed; null when untouched.
    private var pendingAutoRefresh: Boolean? = null

    /**
     * Internal callers use this nullable field so they never trigger the getter's
     * IllegalStateException, for example after destroy has cleared it.
     */
    private var listenerField: CloudXAdViewListener? = null

    override var listener: CloudXAdViewListener
        get() = checkNotNull(listenerField) { "CloudXAdView listener has not been set" }
        set(value) {
            listenerField = value
            // When the manager does not exist yet, initJob copies the value over instead.
            adViewManager?.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            // Same forwarding as listener: it reaches the manager now or in initJob.
            adViewManager?.revenueListener = value
        }

    /**
     * Waits for the first Initialized state, then builds the manager or records adUnitError.
     */
    private val initJob: Job = scope.launch {
        // Only the first Initialized state matters; the cast cannot fail because first() matched
        // that type.
        val state = CXSdk.instance.initState
            .first { it is InitializationState.Initialized } as InitializationState.Initialized
        val adUnit = state.sdkContext.config.adUnits[adUnitId]
        // A Banner view needs a Banner ad unit and an MREC view an MREC unit, so an MREC view
        // given a Banner unit ends in INVALID_AD_UNIT. The when expression must cover every
        // AdType.AdView.
        val matchesFormat = when (adType) {
            AdType.AdView.Banner -> adUnit is Config.AdUnit.AdView.Banner
            AdType.AdView.MREC -> adUnit is Config.AdUnit.AdView.MREC
        }
        // The !is check also catches a missing unit (null), which gets its own message below.
        if (adUnit !is Config.AdUnit.AdView || !matchesFormat) {
            val error = CloudXErrorCode.INVALID_AD_UNIT.toCloudXError(
                if (adUnit == null) "No ad unit with id '$adUnitId' in config"
                else "Ad unit '$adUnitId' is not a ${adType.name} ad unit"
            )
            // The error is not sent to the listener here; it is reported on the next load or by a
            // queued one.
            adUnitError = error
            logger.e(error.formattedMessage)
            return@launch
        }
        val manager = state.sdkContext.adViewManagerFactory.createAdViewManager(
            context = context,
            adUnit = adUnit,
            adType = adType,
            adViewContainer = this@CXAdView,
            bannerVisibility = onScreen.asStateFlow(),
            placementProvider = { placement },
            customDataProvider = { customData },
            pubBidRequestExtrasProvider = pubBidRequestExtras::snapshot,
        )
        // Listeners set before the manager existed are copied over; the setters forward later
        // changes.
        manager.listener = listenerField
        manager.revenueListener = revenueListener
        // Replays the last start or stop call made before the manager existed; null leaves the
        // manager's own default.
        when (pendingAutoRefresh) {
            true -> manager.startAutoRefresh()
            false -> manager.stopAutoRefresh()
            null -> Unit
        }
        // Assigned last, so load only ever sees a manager whose listeners and refresh state are
        // already applied.
        adViewManager = manager
    }

    override fun load() {
        logger.i("load()")
        if (guardDestroyed(isDestroyed, logger, "load")) return
        // Sent through scope rather than inline, so destroy cancels it; nothing is reported while
        // no listener is set.
        adUnitError?.let { error ->
            scope.launch { listenerField?.onAdLoadFailed(adUnitId, error) }
            return
        }
        val manager = adViewManager
        if (manager != null) {
            manager.load()
            return
        }
        // Only Uninitialized fails at once; any other state before Initialized is queued below.
        if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch { listenerField?.onAdLoadFailed(adUnitId, error) }
            return
        }
        // The providers let resolveQueuedLoad read the manager, the error and the destroyed flag
        // as they are when it resumes, not as they are now.
        scope.launch {
            resolveQueuedLoad(
                initState = CXSdk.instance.initState,
                initJob = initJob,
                managerProvider = { adViewManager },
                adUnitErrorProvider = { adUnitError },
                isDestroyed = { isDestroyed },
                onLoad = { it.load() },
                onLoadFailed = { error -> listenerField?.onAdLoadFailed(adUnitId, error) },
                onManagerUnavailable = {
                    val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                        "AdViewManager unavailable after initialization",
                    )
                    logger.e(error.formattedMessage)
                    listenerField?.onAdLoadFailed(adUnitId, error)
                },
                logger = logger,
            )
        }
    }

    /**
     * No destroyed guard here; the value only matters on the manager's later reads.
     */
    override fun setPlacement(placement: String) {
        this.placement = placement
    }

    override fun setCustomData(customData: String?) {
        this.customData = customData
    }

    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras.set(key, value)
    }

    override fun startAutoRefresh() {
        if (guardDestroyed(isDestroyed, logger, "startAutoRefresh")) return
        // Before the manager exists the last call wins: startAutoRefresh then stopAutoRefresh
        // leaves false.
        adViewManager?.startAutoRefresh() ?: run { pendingAutoRefresh = true }
    }

    override fun stopAutoRefresh() {
        if (guardDestroyed(isDestroyed, logger, "stopAutoRefresh")) return
        adViewManager?.stopAutoRefresh() ?: run { pendingAutoRefresh = false }
    }

    override fun destroy() {
        logger.i("destroy()")
        if (guardDestroyed(isDestroyed, logger, "destroy")) return
        // Set first, so queued loads and updateVisibility see the view as destroyed while teardown
        // runs.
        isDestroyed = true
        // Stops a manager from being built after teardown.
        initJob.cancel()
        scope.cancel()
        listenerField = null
        // Goes through the setter while adViewManager is still set, so the manager's revenue
        // listener is cleared too.
        revenueListener = null
        adViewManager?.destroy()
        adViewManager = null
        // Tells the manager the view is hidden; updateVisibility cannot overwrite this because it
        // returns once the view is destroyed.
        onScreen.value = false
        removeAllViews()
    }

    // ─── CXAdViewContainer ───

    override fun onAdd(bannerView: View) {
        // A view still held by a previous container is moved here.
        (bannerView.parent as? ViewGroup)?.removeView(bannerView)
        // Wrap-content size centered in this view, so a 320x50 banner sits in the middle of a
        // larger container.
        addView(
            bannerView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
    }

    override fun onRemove(bannerView: View) {
        removeView(bannerView)
    }

    // ─── Visibility ───

    override fun onAttachedToWindow() {
        // Each visibility callback recomputes the whole state rather than trusting its own
        // argument.
        super.onAttachedToWindow()
        updateVisibility()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        updateVisibility()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateVisibility()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updateVisibility()
    }

    private fun updateVisibility() {
        // Called from the View constructor chain before the flow exists.
        @Suppress("SENSELESS_COMPARISON")
        if (onScreen == null || isDestroyed) return
        // All three conditions must hold: for example, a GONE parent makes isShown false and
        // pauses refresh even while the view is attached.
        onScreen.value = isAttachedToWindow && isShown && windowVisibility == View.VISIBLE
    }
}
