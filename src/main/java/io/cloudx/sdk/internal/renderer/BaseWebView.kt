package io.cloudx.sdk.internal.renderer

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView

/**
 * Common base of the renderer's WebViews.
 *
 * [destroy] detaches the view at once but defers the real WebView teardown by [omidFlushDelayMs],
 * so the OM SDK script in the page can still send the events queued by a just-finished session.
 */
@SuppressLint("ViewConstructor")
internal abstract class BaseWebView(context: Context) : WebView(context) {

    /** How long the WebView stays alive after [destroy] so pending OM events can flush. */
    abstract val omidFlushDelayMs: Long

    /**
     * A plain field is enough because WebView calls run on the main thread.
     */
    private var teardownScheduled = false

    override fun destroy() {
        // Only the first call schedules the teardown; the deferred call below reaches WebView.
        if (teardownScheduled) return
        teardownScheduled = true
        (parent as? ViewGroup)?.removeView(this)
        // The deferred teardown runs on the main looper; the view is already detached, so nothing
        // shows while it waits.
        Handler(Looper.getMainLooper()).postDelayed({ super.destroy() }, omidFlushDelayMs)
    }
}

/** Origin the renderer's documents load under; the bridges and document-start scripts accept only it. */
internal const val RENDERER_BASE_URL = "https://appassets.androidplatform.net/"

/** Loads [html] as a UTF-8 document whose origin is [RENDERER_BASE_URL]. */
internal fun WebView.loadDataWithDefaultBaseUrl(html: String) {
    // The base URL gives the document a real https origin, which the bridges and scripts check.
    loadDataWithBaseURL(RENDERER_BASE_URL, html, "text/html", "UTF-8", null)
}

/**
 * Returns creative markup as a full HTML document: markup that already has an `<html>` element is
 * kept as it is, a fragment is placed in the body of a viewport-sized document.
 */
internal fun wrapMarkupAsHtmlDocument(markup: String): String {
    // Any "<html", in any case and anywhere in the markup, keeps the markup unchanged.
    if (markup.contains("<html", ignoreCase = true)) return markup
    // The viewport tag and zero margins make a fragment fill the WebView at device width without
    // zooming.
    return "<!DOCTYPE html>" +
        "<html><head>" +
        "<meta charset=\"utf-8\">" +
        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">" +
        "<style>html,body{margin:0;padding:0;width:100%;height:100%;overflow:hidden;}</style>" +
        "</head><body>" +
        markup +
        "</body></html>"
}
