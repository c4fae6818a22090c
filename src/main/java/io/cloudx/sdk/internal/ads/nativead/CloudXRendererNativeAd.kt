package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.NoopRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.toLogUrlSummary
import io.cloudx.sdk.internal.util.ThreadUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * [CloudXNativeAd] built from parsed native ADM assets ([NativeAdmParser]). The publisher owns presentation:
 * it inflates its own layout, passes the clickable sub-views and its container to [prepareForInteraction],
 * and reads the fields; this ad wires clicks, the media view and the impression.
 *
 * The impression fires once from [ViewabilityTracker.qualifiedImpression] for the publisher's container.
 * A click opens `link.url` through the [ExternalLinkHandler].
 */
internal class CloudXRendererNativeAd(
    context: Context,
    private val assets: NativeAdmAssets,
    /** Opens allowed `link.url` clicks. */
    private val externalLinkHandler: ExternalLinkHandler,
    /** Invoked when impression is qualifying. */
    private val onImpression: () -> Unit,
    private val onClicked: () -> Unit,
    private val logger: CloudXLogger,
    private val rendererTelemetry: RendererTelemetry = NoopRendererTelemetry,
    /** When true, no media view is built. */
    private val skipMedia: Boolean = false,
    /**
     * Builds the media view for the allowed main image URL. Defaults to [NativeMediaWebView]; injectable
     * for tests.
     */
    createMediaView: (Context, String) -> View = { ctx, url -> NativeMediaWebView(ctx, url) },
    /** Creates the viewability tracker for the container. Injectable for tests. */
    private val createViewabilityTracker: (View, CoroutineScope) -> ViewabilityTracker = { view, scope ->
        view.createViewabilityTracker(scope)
    },
) : CloudXNativeAd {

    // Main-thread scope shared by the impression job; once cancelled by destroy(), isActive turns
    // false and both prepareForInteraction and clicks become no-ops.
    private val scope = ThreadUtils.createMainScope("CloudXRendererNativeAd")

    /**
     * Media view built once from the main image URL. Null when [skipMedia] is set, the URL is missing or
     * blank, or its scheme is not allowed. It is only exposed here; attaching it is up to the consumer.
     */
    private var installedMediaView: View? = if (skipMedia) null else assets.mainImageUrl
        ?.takeIf { it.isNotBlank() }
        ?.let { raw -> RendererClickUrlPolicy.toImageUrl(raw) }
        ?.let { allowedImageUrl -> createMediaView(context, allowedImageUrl) }
        ?: run {
            // A non-blank main image URL with a disallowed scheme is logged and reported; no media view is built.
            assets.mainImageUrl?.takeIf { it.isNotBlank() }?.let { rejected ->
                logger.w(
                    "Native ad main image URL (${rejected.toLogUrlSummary()}) is not an allowed scheme — not rendering media view",
                )
                rendererTelemetry.track("renderer_native_image_rejected", "disallowed_scheme")
            }
            null
        }

    override val title: String? = assets.title

    override val body: String? = assets.body

    override val advertiser: String? = assets.advertiser

    override val callToAction: String? = assets.callToAction

    override val starRating: Double? = assets.starRating

    // Never set true here; this ad only carries image media.
    override var isVideoContent: Boolean = false
        private set

    // Stays 0 because no aspect ratio is derived from the assets.
    override var mediaContentAspectRatio: Float = 0f
        private set

    override val mediaView: View? get() = installedMediaView

    // Icon URL is not passed through the scheme policy that the main image uses; only blank values
    // are dropped.
    override val icon: CloudXNativeAdImage? = assets.iconUrl
        ?.takeIf { it.isNotBlank() }
        ?.let { CloudXNativeAdImage(uri = Uri.parse(it)) }

    override var mainImage: CloudXNativeAdImage? = null
        private set

    override var optionsView: View? = null
        private set

    override var isExpired: Boolean = false
        private set

    private var viewabilityTracker: ViewabilityTracker? = null
    private var impressionJob: Job? = null
    private var installedClickableViews: List<WeakReference<View>> = emptyList()
    private var boundContainer: WeakReference<CloudXNativeAdView>? = null
    @Volatile
    private var impressionFired = false
    private var clickListener: View.OnClickListener? = null

    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        if (!scope.isActive) {
            logger.w("prepareForInteraction called after destroy — ignoring")
            return false
        }

        // When the ad is bound to a different container, release the previous binding first.
        val nextContainer = container as? CloudXNativeAdView
        val currentContainer = boundContainer?.get()
        // Identity comparison: rebinding the same container keeps its state, and a plain ViewGroup
        // yields null here, which still releases a previous CloudXNativeAdView.
        if (currentContainer != null && currentContainer !== nextContainer) {
            releaseContainerBinding(currentContainer)
        }
        // Held weakly so the ad does not keep the publisher's view hierarchy alive.
        boundContainer = nextContainer?.let { WeakReference(it) }

        // Set per-call click listeners on what the publisher classified as clickable.
        installedClickableViews = clickableViews.map(::WeakReference)
        // One listener instance is reused across rebinds, so repeated calls don't allocate new
        // listeners.
        val clickListener = ensureClickListener()
        clickableViews.forEach { it.setOnClickListener(clickListener) }

        // The impression fires at most once; no new tracker after it has.
        if (impressionFired) return true
        // A rebind before the impression replaces the old tracker and its subscriber rather than
        // running two in parallel.
        destroyViewabilityTracker()
        val tracker = createViewabilityTracker(container, scope)
        viewabilityTracker = tracker
        impressionJob = scope.launch {
            tracker.qualifiedImpression.first()
            // Re-checked after the suspension: an earlier tracker's job may have already fired
            // while this one was waiting on the flow.
            if (impressionFired) return@launch
            // A publisher may have rebound the container to another ad while the tracker waited;
            // counting the impression then would credit the wrong ad.
            if (!isStillBoundTo(container)) {
                logger.d("Skipping impression — container no longer bound to this ad")
                return@launch
            }
            // Set before calling onImpression so a later prepareForInteraction returns early and
            // never starts a second tracker.
            impressionFired = true
            onImpression()
        }

        return true
    }

    /** True when [container] is not a [CloudXNativeAdView] or still renders this ad. */
    private fun isStillBoundTo(container: ViewGroup): Boolean {
        val hosted = container as? CloudXNativeAdView
        // Containers that are not CloudXNativeAdView carry no ownership marker, so they are always
        // treated as still bound.
        return if (hosted != null) hosted.renderedNativeAd === this else true
    }

    private fun ensureClickListener(): View.OnClickListener {
        clickListener?.let { return it }
        return View.OnClickListener { handleClick() }.also { clickListener = it }
    }

    private fun handleClick() {
        // Opens `link.url` only if it passes the external URL policy. No-op after destroy.
        if (!scope.isActive) return
        val raw = assets.linkUrl
        val allowedLinkUrl = raw?.let { RendererClickUrlPolicy.toExternalUrl(it) }
        if (allowedLinkUrl == null) {
            if (raw.isNullOrBlank()) {
                logger.w("Native ad clicked but link.url is missing — not navigating")
            } else {
                logger.w("Native ad clicked but link.url (${raw.toLogUrlSummary()}) is not an allowed scheme — not navigating")
            }
        } else {
            externalLinkHandler(allowedLinkUrl).onFailure {
                logger.e("Failed to open native ad click URL (${allowedLinkUrl.toLogUrlSummary()})", it)
            }
        }
        // Reported even when navigation is skipped or fails, so every tap on a wired view counts
        // as a click.
        onClicked()
    }

    /** Cancels the scope and releases the tracker, the media view and the container binding. */
    fun destroy() {
        scope.cancel()
        destroyViewabilityTracker()
        // Detached before destroy so a WebView is not torn down while still attached to the
        // publisher's layout.
        installedMediaView?.let { mediaView ->
            (mediaView.parent as? ViewGroup)?.removeView(mediaView)
            (mediaView as? WebView)?.destroy()
        }
        // Must run before installedClickableViews is cleared, since release uses that list to
        // remove listeners.
        releaseContainerBinding(boundContainer?.get())
        boundContainer = null
        installedClickableViews = emptyList()
        installedMediaView = null
        clickListener = null
    }

    /** Releases the click wiring and rendered-ad claim this ad still owns on [container]. */
    private fun releaseContainerBinding(container: CloudXNativeAdView?) {
        val hosted = container ?: return
        // Another ad has claimed this container since; clearing its listeners or marker would
        // break that ad's wiring.
        if (hosted.renderedNativeAd !== this) return
        installedClickableViews.forEach { it.get()?.setOnClickListener(null) }
        hosted.renderedNativeAd = null
        // Collapse the media-content group unless it hosts this ad's media view.
        hosted.mediaContentViewGroup?.let { group ->
            val ownsPanel = installedMediaView?.parent === group
            // A panel left visible from this ad would show stale or empty media for the next ad
            // bound to the container.
            if (!ownsPanel) group.visibility = View.GONE
        }
    }

    private fun destroyViewabilityTracker() {
        // Cancel subscriber before releasing tracker resources (avoid subscriber-on-destroyed-flow).
        impressionJob?.cancel()
        impressionJob = null
        viewabilityTracker?.destroy()
        viewabilityTracker = null
    }
}
