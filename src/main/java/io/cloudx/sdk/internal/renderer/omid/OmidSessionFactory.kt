package io.cloudx.sdk.internal.renderer.omid

import android.webkit.WebView

import com.iab.omid.library.cloudxio.adsession.AdEvents
import com.iab.omid.library.cloudxio.adsession.AdSession
import com.iab.omid.library.cloudxio.adsession.AdSessionConfiguration
import com.iab.omid.library.cloudxio.adsession.AdSessionContext
import com.iab.omid.library.cloudxio.adsession.CreativeType
import com.iab.omid.library.cloudxio.adsession.ImpressionType
import com.iab.omid.library.cloudxio.adsession.Owner
import com.iab.omid.library.cloudxio.adsession.VerificationScriptResource
import com.iab.omid.library.cloudxio.adsession.media.MediaEvents

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.vast.VastVerification

import java.net.URL

/**
 * Builds OMID ad sessions for HTML creatives and VAST video creatives. Owns the
 * `impressionType` / `owner` matrix per creative type:
 *
 * - **HTML**: `impressionType = VIEWABLE`, impressionOwner = `NATIVE`, videoEventsOwner = `NONE`.
 * - **Video**: `impressionType = VIEWABLE`, both owners = `NATIVE`.
 *
 * On any activation / partner / configuration / session-creation failure the factory returns
 * `null` and emits a telemetry event (`method_renderer_omid_*`).
 */
internal object OmidSessionFactory {

    private val logger: CloudXLogger = CXLogger.forComponent("OmidSessionFactory")

    /**
     * Creates an HTML OMID ad session registered against [webView]. Returns `null` on any failure
     * (and emits the corresponding telemetry event). The returned session is already started.
     */
    fun htmlSession(
        webView: WebView,
        creativeInfo: OmidCreativeInfo,
        omidManager: OmidManager,
        telemetry: RendererTelemetry,
    ): OmidAdSession? {
        // Every exit below returns null after exactly one telemetry event, so callers only need a
        // null check and never see a partly started session.
        if (!omidManager.activateIfNeeded()) {
            telemetry.track("method_renderer_omid_activation_failed")
            logger.e("[OMID] Cannot create HTML session; activation failed")
            return null
        }
        val partner = omidManager.partner()
        if (partner == null) {
            telemetry.track("method_renderer_omid_partner_missing")
            logger.e("[OMID] Cannot create HTML session; partner missing")
            return null
        }

        // Verification scripts are isolated in both session types; the HTML session leaves video
        // events with no owner because a display creative has no media events to report.
        val config = try {
            AdSessionConfiguration.createAdSessionConfiguration(
                /* creativeType = */ CreativeType.HTML_DISPLAY,
                /* impressionType = */ ImpressionType.VIEWABLE,
                /* impressionOwner = */ Owner.NATIVE,
                /* videoEventsOwner = */ Owner.NONE,
                /* isolateVerificationScripts = */ true,
            )
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_configuration_failed")
            logger.e("[OMID] Configuration failed: ${e.message}")
            return null
        }

        val context = try {
            AdSessionContext.createHtmlAdSessionContext(
                /* partner = */ partner,
                /* customWebView = */ webView,
                /* contentUrl = */ creativeInfo.contentUrl,
                /* customReferenceData = */ creativeInfo.bidId,
            )
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_context_failed")
            logger.e("[OMID] Context failed: ${e.message}")
            return null
        }

        val session = try {
            AdSession.createAdSession(config, context)
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_session_failed")
            logger.e("[OMID] Session creation failed: ${e.message}")
            return null
        }

        // The view is registered before start() so measurement begins with the WebView already
        // attached; if either call throws, the half-built session is finished so it does not stay
        // open.
        try {
            session.registerAdView(webView)
            session.start()
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_session_failed")
            logger.e("[OMID] registerAdView/start failed: ${e.message}")
            // runCatching keeps a failure in finish() from hiding the original error; the null
            // return and the telemetry event already reported still stand.
            runCatching { session.finish() }
            return null
        }

        val adEvents = try {
            AdEvents.createAdEvents(session)
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_ad_events_failed")
            logger.e("[OMID] AdEvents creation failed: ${e.message}")
            runCatching { session.finish() }
            return null
        }

        // A failed loaded() event is only logged as a warning: the session is already started and
        // usable, so it is still returned rather than torn down.
        try {
            adEvents.loaded()
        } catch (e: Exception) {
            logger.w("[OMID] loaded() event warning: ${e.message}")
        }

        logger.d("[OMID] HTML session started (impressionType=viewable, owner=native)")
        return OmidAdSession(
            session,
            adEvents,
            telemetry,
        )
    }

    /**
     * Creates a VAST video OMID ad session registered against [webView]. Returns `null` and emits
     * a `method_renderer_omid_*` telemetry event on any activation / partner / OMID JS /
     * configuration / session-creation failure, **or** when the VAST chain has no usable
     * `<AdVerifications>` resource — in that case the OMID session (and MediaEvents) is skipped
     * entirely.
     *
     * The session uses `CreativeType.VIDEO` × `ImpressionType.VIEWABLE` with both owners set to
     * `NATIVE`. `MediaEvents` is also created here and handed to the returned session.
     */
    fun videoSession(
        webView: WebView,
        verifications: List<VastVerification>,
        creativeInfo: OmidCreativeInfo,
        omidManager: OmidManager,
        telemetry: RendererTelemetry,
    ): OmidAdSession? {
        if (!omidManager.activateIfNeeded()) {
            telemetry.track("method_renderer_omid_activation_failed")
            logger.e("[OMID] Cannot create video session; activation failed")
            return null
        }
        val partner = omidManager.partner()
        if (partner == null) {
            telemetry.track("method_renderer_omid_partner_missing")
            logger.e("[OMID] Cannot create video session; partner missing")
            return null
        }
        val omidJs = omidManager.omidJavaScript()
        if (omidJs.isNullOrEmpty()) {
            // Both a null and an empty script take this path; the native context is given the
            // script content directly, so a missing script fails here before any session object
            // exists.
            telemetry.track("method_renderer_omid_context_failed", "omid_js_missing")
            logger.e("[OMID] Cannot create video session; OMID JS missing")
            return null
        }
        // Only resources that survive the HTTPS and parse filters count; a VAST chain whose
        // verifications are all dropped is treated the same as one with none.
        val verificationScripts = toVerificationScriptResources(verifications)
        // Without a usable verification resource the OMID video session is skipped entirely.
        if (verificationScripts.isEmpty()) {
            // This event name has no "method_" prefix, unlike every other failure event tracked
            // here.
            telemetry.track("renderer_omid_video_no_verification")
            logger.w("[OMID] No usable AdVerifications resource; skipping video session")
            return null
        }

        val config = try {
            AdSessionConfiguration.createAdSessionConfiguration(
                /* creativeType = */ CreativeType.VIDEO,
                /* impressionType = */ ImpressionType.VIEWABLE,
                /* impressionOwner = */ Owner.NATIVE,
                /* videoEventsOwner = */ Owner.NATIVE,
                /* isolateVerificationScripts = */ true,
            )
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_configuration_failed")
            logger.e("[OMID] Video configuration failed: ${e.message}")
            return null
        }

        // A native context takes the OMID script and the verification resources directly, whereas
        // the HTML context relies on the WebView content for them.
        val context = try {
            AdSessionContext.createNativeAdSessionContext(
                /* partner = */ partner,
                /* omidJsScriptContent = */ omidJs,
                /* verificationScriptResources = */ verificationScripts,
                /* contentUrl = */ creativeInfo.contentUrl,
                /* customReferenceData = */ creativeInfo.bidId,
            )
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_context_failed")
            logger.e("[OMID] Video context failed: ${e.message}")
            return null
        }

        val session = try {
            AdSession.createAdSession(config, context)
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_session_failed")
            logger.e("[OMID] Video session creation failed: ${e.message}")
            return null
        }

        // MediaEvents and AdEvents are both created before registerAdView/start, unlike the HTML
        // path; a failure in either finishes the session and returns null, so no partly equipped
        // session is ever returned.
        val mediaEvents: MediaEvents = try {
            MediaEvents.createMediaEvents(session)
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_media_events_failed", "create")
            logger.e("[OMID] MediaEvents creation failed: ${e.message}")
            runCatching { session.finish() }
            return null
        }

        val adEvents = try {
            AdEvents.createAdEvents(session)
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_ad_events_failed")
            logger.e("[OMID] Video AdEvents creation failed: ${e.message}")
            runCatching { session.finish() }
            return null
        }

        try {
            session.registerAdView(webView)
            session.start()
        } catch (e: Exception) {
            telemetry.track("method_renderer_omid_session_failed")
            logger.e("[OMID] Video registerAdView/start failed: ${e.message}")
            runCatching { session.finish() }
            return null
        }

        logger.d("[OMID] Video session started (impressionType=viewable, owners=native)")
        return OmidAdSession(
            session,
            adEvents,
            telemetry,
            mediaEvents,
        )
    }

    /**
     * Maps the `<VerificationScriptResource>` entries into OMID verification script resources.
     * Drops entries with non-HTTPS URLs and entries that fail to parse or build. The returned
     * list may be empty.
     */
    internal fun toVerificationScriptResources(
        verifications: List<VastVerification>,
    ): List<VerificationScriptResource> {
        val out = mutableListOf<VerificationScriptResource>()
        for (v in verifications) {
            if (!v.jsResourceUrl.startsWith("https://", ignoreCase = true)) {
                logger.w("[OMID] Skipping non-HTTPS verification resource")
                continue
            }
            val parsed = try {
                val url = URL(v.jsResourceUrl)
                val vendor = v.vendor
                val verificationParameters = v.verificationParameters
                // The parameterized form is used only when vendor and parameters are both present;
                // if either is null the URL alone is used and any lone vendor or parameters value
                // is dropped.
                when {
                    vendor != null && verificationParameters != null ->
                        VerificationScriptResource.createVerificationScriptResourceWithParameters(
                            vendor, url, verificationParameters,
                        )
                    else -> VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url)
                }
            } catch (e: Exception) {
                logger.w("[OMID] Skipping invalid verification resource: ${e.message}")
                null
            }
            if (parsed != null) out.add(parsed)
        }
        return out
    }

    /**
     * Unlike the HTTPS-only filter above, this accepts plain http only for loopback hosts; "[::1]"
     * and "::1" are both listed because URL.host may keep the IPv6 brackets.
     */
    @Suppress("unused")
    private fun isLoopbackHttp(rawUrl: String): Boolean {
        return try {
            val url = URL(rawUrl)
            url.protocol.equals("http", ignoreCase = true) &&
                url.host.lowercase() in setOf("localhost", "127.0.0.1", "::1", "[::1]")
        } catch (e: Exception) {
            // An unparseable URL counts as not loopback instead of throwing.
            false
        }
    }

    /**
     * Resolves the OMID `contentUrl` from the bid's `adomain` list: the first non-blank entry.
     * Returns `null` when the list is `null` or has no non-blank entry.
     */
    fun contentUrlFromAdomain(adomain: List<String>?): String? {
        val first = adomain?.firstOrNull { it.isNotBlank() } ?: return null
        // Values without a scheme get an https prefix.
        return if (first.contains("://")) first else "https://$first"
    }
}
