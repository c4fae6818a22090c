package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import kotlin.time.Duration

/** Engine for presenting a MRAID creative fullscreen. */
internal interface FullscreenPresenter {
    /**
     * Takes the WebView and the delay before a close button is offered; onVisible is the callback
     * for when the creative is shown.
     */
    suspend fun present(
        context: Context,
        webView: MraidWebView,
        closeButtonDelay: Duration,
        onVisible: () -> Unit,
    )
}
