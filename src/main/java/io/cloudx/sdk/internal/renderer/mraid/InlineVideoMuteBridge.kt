package io.cloudx.sdk.internal.renderer.mraid

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import java.util.concurrent.atomic.AtomicInteger

/**
 * A JavaScript interface exposed to the ad creative under [NAME]. The creative-side bridge calls
 * [onUnmuteDenied] when an inline video unmute is refused, and this forwards it to telemetry.
 */
internal class InlineVideoMuteBridge(
    rendererTelemetry: RendererTelemetry,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) {
    private val logger = CXLogger.forComponent(TAG)

    /**
     * Read from the JavaScript bridge thread and cleared by [detach], hence `@Volatile`.
     */
    @Volatile
    private var telemetry: RendererTelemetry? = rendererTelemetry
    /**
     * Counts every call, including those made after detach, so the cap applies over the instance's
     * whole lifetime.
     */
    private val unmuteDeniedCount = AtomicInteger(0)

    /**
     * Reports a denied unmute to telemetry on [mainHandler]. Capped at
     * [MAX_UNMUTE_DENIED_PER_INSTANCE] reports per instance, since the creative's JavaScript can
     * call this any number of times.
     */
    @JavascriptInterface
    fun onUnmuteDenied() {
        // The counter keeps growing past the cap; only the first eight calls reach the telemetry
        // check.
        if (unmuteDeniedCount.incrementAndGet() > MAX_UNMUTE_DENIED_PER_INSTANCE) return
        // Copied to a local so a detach racing with this call cannot null the value between check
        // and use.
        val t = telemetry ?: return
        // Telemetry is tracked on the main thread, not on the JavaScript bridge thread that calls
        // this method.
        mainHandler.post { t.track("method_renderer_inline_video_unmute_denied", "inline_video_unmute_unauthorized") }
    }

    /** Stops any further telemetry reports from this bridge. */
    fun detach() {
        telemetry = null
    }

    companion object {
        const val NAME = "clxInlineVideoMute"
        const val TAG = "InlineVideoMuteBridge"

        /** Maximum number of [onUnmuteDenied] reports per [InlineVideoMuteBridge] instance. */
        const val MAX_UNMUTE_DENIED_PER_INSTANCE = 8
    }
}
