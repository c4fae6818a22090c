/*
 * Builds the WebView player page by filling the video URL, mute attribute and JS bridge name into
 * a template.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import io.cloudx.sdk.internal.renderer.renderJsTemplate

/**
 * Fills the bundled WebView-player HTML into a full document string.
 */
internal object VastVideoHtml {

    /**
     * An explicit template skips the asset read; when not muted, MUTED_ATTRIBUTE is filled with an
     * empty string.
     */
    fun build(
        context: Context,
        videoUrl: String,
        mutedByDefault: Boolean,
        template: String = VastVideoHtmlAsset.load(context),
    ): String = renderJsTemplate(
        template,
        mapOf(
            "VIDEO_URL" to videoUrl,
            "MUTED_ATTRIBUTE" to if (mutedByDefault) "muted" else "",
            "BRIDGE_NAME" to "CloudXVASTBridge",
        ),
    )
}
