package io.cloudx.sdk.internal.renderer.vast.endcard

import io.cloudx.sdk.internal.bid.DoubleEndCardConfig
import io.cloudx.sdk.internal.renderer.vast.VastAd
import io.cloudx.sdk.internal.renderer.vast.VastCompanion
import io.cloudx.sdk.internal.renderer.vast.VastTrackingEvent
import kotlin.math.abs

/**
 * Builds the end cards shown after a VAST ad: the companion that best fits the screen, followed
 * by the Double End Card (DEC) when one is configured with something to render.
 */
internal class VastEndCardController(
    vastAd: VastAd,
    decConfig: DoubleEndCardConfig?,
    screenWidthPx: Int,
    screenHeightPx: Int,
) {
    /**
     * Carries everything a renderer needs for one card; kind is KIND_COMPANION or KIND_DEC.
     */
    data class EndCard(
        /** HTML rendered into the end-card WebView (companion resolved into responsive markup). */
        val html: String,
        val clickThroughUrl: String?,
        /** `<ClickTracking>` URLs of the card. */
        val clickTrackingUrls: List<String>,
        /** `creativeView` tracking URLs of the card. */
        val creativeViewUrls: List<String>,
        val kind: String,
        /** True for companions rendered from an HTML or iframe resource. */
        val routesCreativeClick: Boolean,
    )

    /**
     * Order matters: the companion, when present, is always index 0 and the DEC follows, so
     * indices shift when no companion qualifies.
     */
    val cards: List<EndCard> = buildList {
        selectCompanion(vastAd.companions, screenWidthPx, screenHeightPx)?.let { companion ->
            add(
                EndCard(
                    html = companionHtml(companion),
                    clickThroughUrl = companion.clickThroughUrl,
                    clickTrackingUrls = companion.clickTrackingUrls,
                    creativeViewUrls = companion.trackingEvents[VastTrackingEvent.CREATIVE_VIEW].orEmpty(),
                    kind = KIND_COMPANION,
                    routesCreativeClick =
                        companion.htmlResource != null || companion.iframeResourceUrl != null,
                )
            )
        }
        // DEC overlays only meaningful brand metadata; a config with nothing to render is a no-op.
        decConfig?.takeIf { it.appName != null || it.appIconUrl != null }?.let { dec ->
            add(
                EndCard(
                    html = decHtml(dec),
                    clickThroughUrl = dec.clickThrough,
                    clickTrackingUrls = emptyList(),
                    creativeViewUrls = emptyList(),
                    kind = KIND_DEC,
                    routesCreativeClick = false,
                )
            )
        }
    }

    /**
     * Returns null past the last card rather than throwing, so callers can step through cards
     * until null.
     */
    fun cardAt(index: Int): EndCard? = cards.getOrNull(index)

    companion object {
        const val KIND_COMPANION = "companion"
        const val KIND_DEC = "dec"

        /**
         * Picks the renderable companion whose area is closest to the screen area; companions
         * without a positive size rank last, and ties are broken by their resource string.
         */
        fun selectCompanion(
            companions: List<VastCompanion>,
            screenWidthPx: Int,
            screenHeightPx: Int,
        ): VastCompanion? {
            // Companions with no static, HTML or iframe resource are dropped first; an empty list
            // yields null and no companion card.
            val renderable = companions.filter {
                it.staticResourceUrl != null ||
                    it.htmlResource != null ||
                    it.iframeResourceUrl != null
            }
            return renderable.minWithOrNull(
                compareBy<VastCompanion>(
                    { companion ->
                        if (companion.widthPx > 0 && companion.heightPx > 0) {
                            // Areas are multiplied as Long so large sizes cannot overflow Int;
                            // e.g. a 320x480 companion on a 1080x1920 screen gives |153600 -
                            // 2073600| = 1920000.
                            abs(
                                companion.widthPx.toLong() * companion.heightPx -
                                    screenWidthPx.toLong() * screenHeightPx
                            )
                        } else {
                            // Unsized companions get the largest key, so any sized companion wins;
                            // among several unsized ones the resource string alone decides.
                            Long.MAX_VALUE
                        }
                    },
                    { it.staticResourceUrl ?: it.htmlResource ?: it.iframeResourceUrl ?: "" },
                )
            )
        }

        fun companionHtml(companion: VastCompanion): String = when {
            // HTML resources are inserted as-is, unescaped, since they are markup meant to render.
            companion.htmlResource != null -> wrapEndCardBody(companion.htmlResource)
            companion.iframeResourceUrl != null ->
                wrapEndCardBody(
                    "<iframe src=\"${htmlEscape(companion.iframeResourceUrl)}\" " +
                        "frameborder=\"0\" scrolling=\"no\" " +
                        "style=\"border:0;margin:0;width:100%;height:100%;\"></iframe>"
                )
            // A null MIME type is not treated as script, so a static resource without one falls
            // through to the image branch.
            companion.staticResourceMimeType.isJavaScriptCreative() -> {
                // A script companion is loaded through a script tag inside a sandboxed iframe
                // that only allows scripts.
                val staticUrl = htmlEscape(companion.staticResourceUrl ?: "")
                // The script tag is escaped twice: once for the URL inside the tag and again
                // because the whole tag sits in a quoted srcdoc attribute.
                wrapEndCardBody(
                    body = "<iframe sandbox=\"allow-scripts\" srcdoc=\"${htmlEscape("<script src=\"$staticUrl\"></script>")}\" " +
                        "frameborder=\"0\" scrolling=\"no\" " +
                        "style=\"border:0;margin:0;width:100%;height:100%;\"></iframe>",
                )
            }
            else ->
                wrapEndCardBody(
                    "<img src=\"${htmlEscape(companion.staticResourceUrl ?: "")}\" " +
                        "alt=\"${htmlEscape(companion.altText ?: "")}\" " +
                        "style=\"max-width:100%;max-height:100%;object-fit:contain;\">"
                )
        }

        /** DEC markup: app icon, app name and CTA label, each omitted when absent. */
        fun decHtml(dec: DoubleEndCardConfig): String {
            // Icon alt text is empty because the app name beside it already labels the card.
            val appIcon = dec.appIconUrl?.let { "<img src=\"${htmlEscape(it)}\" alt=\"\" style=\"width:96px;height:96px;border-radius:20px;\">" }.orEmpty()
            val appName = dec.appName?.let { "<h1>${htmlEscape(it)}</h1>" }.orEmpty()
            // Unlike icon and name, the CTA is kept nullable here and defaulted at interpolation;
            // either way an absent CTA adds nothing.
            val cta = dec.ctaText?.let { "<div class=\"cta\">${htmlEscape(it)}</div>" }
            return wrapEndCardBody(
                body = "<div class=\"dec\">$appIcon$appName${cta.orEmpty()}</div>",
                extraCss = ".dec{display:flex;flex-direction:column;align-items:center;gap:16px;color:#fff;\n" +
                    "     font-family:sans-serif;text-align:center;}\n" +
                    ".dec h1{font-size:22px;margin:0;}\n" +
                    ".cta{background:#fff;color:#000;border-radius:24px;padding:12px 32px;\n" +
                    "     font-size:16px;font-weight:bold;}",
            )
        }

        // Ampersand is replaced first; otherwise the entities produced by later replacements would
        // have their own ampersands escaped again.
        fun htmlEscape(value: String): String = value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")

        /**
         * Does this creative MIME type denote a script payload rather than a renderable asset?
         * Case-insensitive substring match so `application/javascript`, `text/javascript`, and
         * `application/x-javascript` all qualify.
         */
        fun String?.isJavaScriptCreative(): Boolean =
            this != null && this.contains("javascript", ignoreCase = true)

        // trimIndent strips the common indent, so interpolated multi-line CSS should follow the
        // same indent or it shifts the minimum.
        fun wrapEndCardBody(body: String, extraCss: String = ""): String = """
            <!doctype html>
            <html>
            <head>
            <meta name="viewport" content="width=device-width, initial-scale=1, user-scalable=no">
            <style>
            html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden;}
            body{display:flex;align-items:center;justify-content:center;}
            $extraCss
            </style>
            </head>
            <body>$body</body>
            </html>
        """.trimIndent()
    }
}
