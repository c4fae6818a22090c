package io.cloudx.sdk.internal.renderer.mraid

import android.view.View
import android.webkit.WebView
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory

/**
 * OMID side of an [MraidWebView]: injects the OM SDK script into the creative document, starts an
 * HTML session once the page has loaded (only when the script went in), and forwards the
 * impression, friendly obstructions and the end of the session to it.
 *
 * Obstructions added before the session exists are kept and registered when it starts.
 */
internal class MraidOmidController(
    private val omidCreativeInfo: OmidCreativeInfo,
    private val omidManager: OmidManager,
    private val sessionFactory: OmidSessionFactory,
    private val rendererTelemetry: RendererTelemetry,
) {
    private var scriptInjected = false
    private var session: OmidAdSession? = null
    private var finished = false
    private val pendingObstructions = mutableListOf<Triple<View, FriendlyObstructionPurpose, String>>()

    /** Returns [html] with the OM SDK script added when it is available, else [html] unchanged. */
    fun injectInto(html: String): String {
        val result = omidManager.injectOmidJsIntoHtml(html)
        // The outcome is recorded because a page without the OM script gets no session from
        // onPageFinished.
        scriptInjected = result.injected
        return result.html
    }

    /** Starts the HTML session for [webView] after a successful load; at most one per controller. */
    fun onPageFinished(webView: WebView) {
        // This returns early after finish, on a repeated load once a session exists, or when the
        // script is missing. A null from the factory leaves no session, so a later page load tries
        // again.
        if (finished || session != null || !scriptInjected) return
        val started = sessionFactory.htmlSession(
            webView = webView,
            creativeInfo = omidCreativeInfo,
            omidManager = omidManager,
            telemetry = rendererTelemetry,
        ) ?: return
        session = started
        // Obstructions queued before the session existed are registered in the order they were
        // added.
        pendingObstructions.forEach { (view, purpose, reason) -> started.addFriendlyObstruction(view, purpose, reason) }
        pendingObstructions.clear()
    }

    fun fireImpression() {
        // Without a session this does nothing, so an impression before the page finished loading
        // is not measured.
        session?.fireImpression()
    }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, reason: String) {
        if (finished) return
        val current = session
        if (current != null) {
            current.addFriendlyObstruction(view, purpose, reason)
        } else {
            pendingObstructions += Triple(view, purpose, reason)
        }
    }

    fun finish() {
        if (finished) return
        // After finish, no session starts and new obstructions are ignored, even if the page loads
        // later.
        finished = true
        pendingObstructions.clear()
        session?.finish()
        session = null
    }
}
