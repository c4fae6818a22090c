package io.cloudx.sdk.internal.ads.nativead

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.cloudx.sdk.internal.renderer.loadDataWithDefaultBaseUrl

/**
 * Media view of a CloudX native ad: shows the main image at [imageUrl], scaled to fit the view.
 *
 * The page is static: no JavaScript, no local file or content access, no scrolling and no
 * navigation. A tap goes to the click listener the ad installs on the view, if any.
 */
@SuppressLint("ViewConstructor")
internal class NativeMediaWebView(
    context: Context,
    imageUrl: String,
) : WebView(context) {

    init {
        settings.apply {
            javaScriptEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            setSupportZoom(false)
        }
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        setBackgroundColor(Color.TRANSPARENT)
        webViewClient = object : WebViewClient() {
            // The image page never navigates anywhere.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
        }
        loadDataWithDefaultBaseUrl(imageDocument(imageUrl))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a click listener, touches reach the WebView as usual. With one, every touch is
        // consumed and only ACTION_UP clicks, so the page itself never receives taps.
        if (!hasOnClickListeners()) return super.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
        return true
    }

    private companion object {
        /**
         * The URL is escaped before it goes into the src attribute, so a quote or an angle bracket
         * in it can't end the attribute or the tag.
         */
        fun imageDocument(imageUrl: String): String =
            "<!DOCTYPE html><html><head>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">" +
                "<style>html,body{margin:0;padding:0;width:100%;height:100%;overflow:hidden;background:transparent;}" +
                "img{width:100%;height:100%;object-fit:contain;display:block;}</style>" +
                "</head><body><img src=\"${escapeAttribute(imageUrl)}\" alt=\"\"></body></html>"

        /**
         * & must be replaced first. Otherwise the entities made by the later replacements would be
         * escaped again: "<" would become "&amp;lt;" instead of "&lt;".
         */
        fun escapeAttribute(value: String): String = value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }
}
