/*
 * Wraps a banner ad-view adapter so the SDK can load it, place its view in a container, pause or
 * resume rendering and tear it down, while relaying adapter callbacks as events on a shared flow.
 * load() starts a collector on the event flow, asks the adapter to load, then suspends until the
 * first Load or Error event. The adapter listener records the loaded view on the main-scope
 * coroutine. attachToAdViewContainer either adds that view at once or sets a pending flag that the
 * load callback consumes. A destroyed flag stops attach, rendering changes and display callbacks
 * after destroy(), and destroy() also cancels the scope that every event emission runs in.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Helper wrapper implementation for adapters with banner (BANNER etc.)
 */
internal class AdViewAdapterWrapper(
    private val ad: CloudXAd,
    private val customData: String?,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    @Volatile private var adViewContainer: CXAdViewContainer,
    override val suspendsRefreshWhileDisplayed: Boolean = false,
    override val isTransferable: Boolean = false,
    createBannerAdapter: (CloudXAdViewAdapterListener) -> CloudXAdViewAdapter,
) : AdViewWrapper {
    private val logger = CXLogger.forComponent(LOG_TAG)
    /**
     * Every event emission and the load callback's view handling run in this scope. Once destroy()
     * cancels it, coroutines launched afterwards do not run their bodies.
     */
    private val scope = ThreadUtils.createMainScope(LOG_TAG)

    @Volatile
    private var loadedView: View? = null

    @Volatile
    private var attachedView: View? = null

    @Volatile
    private var loadExtraInfo: Bundle? = null

    @Volatile
    private var refreshSuspensionListener: ((Boolean) -> Unit)? = null

    // Set when attachToAdViewContainer() is called before the view has loaded
    @Volatile
    private var pendingAttach: Boolean = false

    /**
     * The flow has no replay, so a collector sees only events emitted after it subscribes. The
     * extra buffer lets up to four events be emitted without suspending for slow collectors.
     */
    private val _event: MutableSharedFlow<AdViewWrapperEvent> = MutableSharedFlow(extraBufferCapacity = 4)
    override val event: SharedFlow<AdViewWrapperEvent> = _event.asSharedFlow()

    /**
     * Set only after an Error event has been emitted, so it holds the most recent adapter error.
     */
    private val _lastErrorEvent: MutableStateFlow<CloudXError?> = MutableStateFlow(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent.asStateFlow()

    private val destroyed = AtomicBoolean(false)

    @Volatile
    private var suspended = false

    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression

    override fun trackDestroyed(reason: String): Unit = adLifecycleTracker.trackDestroyed(reason)

    override val viewContext: Context?
        get() = loadedView?.context

    override val isDestroyed: Boolean
        get() = destroyed.get()

    override val currentAdSnapshot: CloudXAd
        get() = ad

    /**
     * The adapter is created during construction with a listener bound to this wrapper. It is
     * declared after the scope and flows, so those are initialized before the adapter exists.
     */
    private val bannerAdapter: CloudXAdViewAdapter = createBannerAdapter(createAdapterListener())

    /**
     * Combines the bundle stored at load time with the bundle of the current callback, for click
     * and impression tracking.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // The collector starts before the adapter is asked to load, because an event emitted
        // before subscription would never be seen.
        val evtJob = scope.async {
            event.first { it is AdViewWrapperEvent.Load || it is AdViewWrapperEvent.Error }
        }

        dispatchAdapterOperation(bannerAdapter.loadThreadRequirement) {
            bannerAdapter.load(
                AdapterParamsFactory.createLoadParams(),
            )
        }

        // If destroy() cancels the scope while waiting, this await throws a cancellation exception
        // instead of returning a result.
        val evt = evtJob.await()
        return when (evt) {
            is AdViewWrapperEvent.Error -> evt.error.toFailure()
            is AdViewWrapperEvent.Load -> evt.ad.toSuccess()
            else -> error("Unexpected ad-view load event: $evt")
        }
    }

    override fun rebindAdViewContainer(container: CXAdViewContainer) {
        // A view already attached stays in the old container, but later removals in destroy() and
        // suspendRendering() go to this new container.
        adViewContainer = container
    }

    override fun attachToAdViewContainer() {
        if (destroyed.get()) return

        val view = loadedView
        // For example, an attach call made before onAdLoaded returns here with the flag set, and
        // the load callback repeats the call once the view exists.
        if (view == null) {
            pendingAttach = true
            return
        }

        // The view is added at most once, until suspendRendering() or destroy() clears
        // attachedView.
        if (attachedView != null) {
            return
        }

        // attachedView is set before onAdd, and destroyed is re-checked on both sides of it. A
        // concurrent destroy() therefore either finds the view and removes it, or this path undoes
        // the add itself.
        attachedView = view
        if (destroyed.get()) {
            attachedView = null
            return
        }
        adViewContainer.onAdd(view)

        if (destroyed.get()) {
            attachedView = null
            adViewContainer.onRemove(view)
            return
        }

        // A failure in the adapter's attach hook is only logged, and the view stays in the
        // container.
        try {
            bannerAdapter.onAttachedToAdViewContainer()
        } catch (e: Exception) {
            logger.e("onAttachedToAdViewContainer failed", e)
        }
    }

    override fun setRefreshSuspensionListener(listener: ((Boolean) -> Unit)?) {
        refreshSuspensionListener = listener
    }

    override fun destroy() {
        // getAndSet makes the teardown below run once, even when destroy() is called repeatedly.
        if (destroyed.getAndSet(true)) {
            return
        }

        refreshSuspensionListener = null
        // The scope is cancelled before the adapter is destroyed, so late adapter callbacks can no
        // longer emit events or record a view.
        scope.cancel()

        bannerAdapter.destroy()

        val viewToRemove = attachedView
        attachedView = null
        loadedView = null

        if (viewToRemove != null) {
            // Removal from the container is posted to the main thread.
            ThreadUtils.runOnMain {
                adViewContainer.onRemove(viewToRemove)
            }
        }
    }

    override fun suspendRendering() {
        // The suspended flag keeps repeated calls from pausing twice. resumeRendering() clears it.
        if (destroyed.get() || suspended) {
            return
        }
        suspended = true

        ThreadUtils.runOnMain {
            val view = loadedView ?: return@runOnMain
            (view as? WebView)?.onPause()

            // The view is hidden only while it is attached to a window. It is also taken out of
            // the container, so it must be attached again after resuming.
            if (view.isAttachedToWindow) {
                view.visibility = View.INVISIBLE
            }

            if (attachedView != null) {
                attachedView = null
                adViewContainer.onRemove(view)
            }
        }
    }

    override fun resumeRendering() {
        if (destroyed.get() || !suspended) {
            return
        }
        suspended = false

        // Resuming restores visibility but does not re-add the view. attachToAdViewContainer() has
        // to be called for that.
        ThreadUtils.runOnMain {
            val view = loadedView ?: return@runOnMain
            (view as? WebView)?.onResume()
            view.visibility = View.VISIBLE
        }
    }

    private fun createAdapterListener() = object : CloudXAdViewAdapterListener {
        // Lets an impression that arrives before the load callback be tracked separately.
        @Volatile
        private var loadDelivered = false

        override fun onAdLoaded(view: View, extraInfo: Bundle?) {
            loadDelivered = true
            // Stored for merging into later click and impression tracking.
            loadExtraInfo = copyExtraInfo(extraInfo)

            scope.launch {
                // If the load callback comes after destroy(), this cancelled scope never runs the
                // block, so the view is neither recorded nor attached.
                loadedView = view

                // Rendering was suspended before the view arrived, so a WebView is paused as soon
                // as it exists.
                if (suspended) {
                    (view as? WebView)?.onPause()
                }

                // The pending attach is done before Load is emitted, so the view is already in its
                // container when load() returns.
                if (pendingAttach) {
                    pendingAttach = false
                    attachToAdViewContainer()
                }

                _event.emit(AdViewWrapperEvent.Load(ad))
            }
        }

        override fun onAdDisplayed(extraInfo: Bundle?) {
            ThreadUtils.runOnMain {
                if (destroyed.get()) return@runOnMain
                // Display reports true and hidden reports false to the refresh listener. Both are
                // skipped after destroy.
                refreshSuspensionListener?.invoke(true)
                scope.launch {
                    _event.emit(AdViewWrapperEvent.Show(ad))
                }
            }
        }

        override fun onAdHidden(extraInfo: Bundle?) {
            ThreadUtils.runOnMain {
                if (destroyed.get()) return@runOnMain
                refreshSuspensionListener?.invoke(false)
                scope.launch {
                    _event.emit(AdViewWrapperEvent.Hide(ad))
                }
            }
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            adLifecycleTracker.trackClick(ad.placement, customData, effectiveExtraInfo(extraInfo))
            scope.launch {
                _event.emit(AdViewWrapperEvent.Click(ad))
            }
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            // The impression is tracked whether or not the load callback has arrived. An early one
            // is additionally flagged through trackImpressionBeforeLoad.
            if (!loadDelivered) {
                adLifecycleTracker.trackImpressionBeforeLoad(ad.placement, customData)
            }
            val merged = effectiveExtraInfo(extraInfo)
            adLifecycleTracker.trackImpression(ad.placement, customData, merged)

            scope.launch {
                _event.emit(AdViewWrapperEvent.Impression(ad))
            }
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            // The error is tracked at once, but the Error event and lastErrorEvent are updated
            // only inside the scope.
            adLifecycleTracker.trackError(error)
            scope.launch {
                _event.emit(AdViewWrapperEvent.Error(ad, error))
                _lastErrorEvent.value = error
            }
        }

        override fun onAdExpanded(extraInfo: Bundle?) {
            // Expand and collapse are relayed as events only, with no tracking and no change to
            // refresh suspension.
            scope.launch {
                _event.emit(AdViewWrapperEvent.Expanded(ad))
            }
        }

        override fun onAdCollapsed(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(AdViewWrapperEvent.Collapsed(ad))
            }
        }
    }

    companion object {
        private const val LOG_TAG = "AdViewAdapterWrapper"
    }
}
