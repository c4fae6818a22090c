/*
 * Turns a VAST XML string into a VastDocument in one pass over a DOM tree. parse checks the root
 * element and its major version, then takes the first Ad that holds an InLine or a Wrapper.
 * parseAd gathers that body's impressions, errors, viewable impressions, companions and
 * verifications, and parseLinear reads the first Linear creative. Lookups use direct-child helpers
 * only. Entries that lack usable text or a known event are dropped instead of failing the parse,
 * so the only failures are the vastFailure results that parse returns.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource
import org.xml.sax.SAXException

/**
 * Parses one VAST 2.0 – 4.x document into a [VastDocument]: the first `<Ad>` that holds an
 * `<InLine>` or a `<Wrapper>`.
 *
 * Failures carry the VAST error code ([vastFailure]): 100 for XML that does not parse, 101 for a
 * document that is not VAST or a wrapper without its `<VASTAdTagURI>`, 102 for an unsupported
 * version, 303 for a document without an ad and 201 for an `<InLine>` without a linear creative.
 * Document type declarations are refused, so no external entity is ever resolved.
 */
internal class VastParser {

    fun parse(xml: String): CXResult<VastDocument> {
        val root = try {
            // The resolver throws for any external entity and the doctype check throws after
            // parsing; both land in the catch below and so report code 100, like any other parse
            // error.
            newDocumentBuilderFactory().newDocumentBuilder()
                .apply { setEntityResolver { _, _ -> throw SAXException("External entities are not resolved.") } }
                .parse(InputSource(StringReader(xml.trim())))
                .also { if (it.doctype != null) throw SAXException("Document type declarations are refused.") }
                .documentElement
        } catch (e: Exception) {
            return vastFailure(VastErrorCode.XML_PARSE_ERROR, "VAST XML could not be parsed.", e)
        }
        // Tag names are compared as written because the factory is not namespace aware, so a
        // prefixed root such as vast:VAST fails here with 101.
        if (root == null || root.tagName != "VAST") {
            return vastFailure(VastErrorCode.SCHEMA_VALIDATION_ERROR, "Root element is not <VAST>.")
        }
        val version = root.getAttribute("version").trim()
        // Only the major number counts: "4.2" gives 4 and passes, "1.0" gives 1, and "" (attribute
        // missing) gives null; both of the last two are answered with 102.
        val major = version.substringBefore('.').toIntOrNull()
        if (major == null || major !in SUPPORTED_MAJOR_VERSIONS) {
            return vastFailure(VastErrorCode.VERSION_UNSUPPORTED, "Unsupported VAST version '$version'.")
        }

        // Ads are tried in document order, and an Ad with neither an InLine nor a Wrapper is
        // skipped; inside one Ad, InLine is checked before Wrapper.
        for (ad in root.children("Ad")) {
            // An InLine without a Linear ends the parse at once with 201, and later Ads are not
            // tried.
            ad.child("InLine")?.let { inline ->
                val linear = inline.linearElement()
                    ?: return vastFailure(VastErrorCode.LINEARITY_MISMATCH, "VAST InLine ad has no linear creative.")
                return VastDocument.Inline(parseAd(inline, linear)).toSuccess()
            }
            ad.child("Wrapper")?.let { wrapper ->
                val adTagUri = wrapper.child("VASTAdTagURI")?.text()
                if (adTagUri.isNullOrEmpty()) {
                    return vastFailure(VastErrorCode.SCHEMA_VALIDATION_ERROR, "VAST Wrapper has no VASTAdTagURI.")
                }
                // A Wrapper may lack a Linear; parseAd then fills in EMPTY_LINEAR, so the ad still
                // carries its impressions and trackers.
                return VastDocument.Wrapper(adTagUri, parseAd(wrapper, wrapper.linearElement())).toSuccess()
            }
        }
        return vastFailure(VastErrorCode.NO_AD, "VAST document has no ad.")
    }

    /**
     * The same reader serves InLine and Wrapper bodies, because both keep these elements as direct
     * children.
     */
    private fun parseAd(adBody: Element, linear: Element?): VastAd = VastAd(
        impressionUrls = adBody.children("Impression").urls(),
        errorUrls = adBody.children("Error").urls(),
        viewableImpressionUrls = adBody.child("ViewableImpression")?.children("Viewable")?.urls().orEmpty(),
        linear = linear?.let(::parseLinear) ?: EMPTY_LINEAR,
        companions = adBody.creatives()
            .flatMap { it.child("CompanionAds")?.children("Companion").orEmpty() }
            .map(::parseCompanion),
        verifications = parseVerifications(adBody),
    )

    private fun parseLinear(linear: Element): VastLinear {
        // Linked maps keep events in first-seen order, and repeated Tracking elements for one
        // event collect all of their URLs.
        val tracking = linkedMapOf<VastTrackingEvent, MutableList<String>>()
        val progress = mutableListOf<VastProgressEvent>()
        linear.child("TrackingEvents")?.children("Tracking")?.forEach { node ->
            val url = node.text() ?: return@forEach
            val eventName = node.getAttribute("event")
            // Progress trackers are kept as separate offset entries; one whose offset does not
            // parse is dropped and is not stored as a plain event.
            if (eventName == "progress") {
                parseOffset(node.getAttribute("offset"))?.let { offset ->
                    progress += VastProgressEvent(offset, listOf(url))
                }
                return@forEach
            }
            // closeLinear and close are the same event to the renderer.
            val event = VastTrackingEvent.fromXmlName(if (eventName == "close") "closeLinear" else eventName)
                ?: return@forEach
            tracking.getOrPut(event) { mutableListOf() } += url
        }
        val clicks = linear.child("VideoClicks")
        // A missing or malformed Duration becomes null, as does a missing skipoffset, which
        // parseOffset reads as empty.
        return VastLinear(
            duration = linear.child("Duration")?.text()?.let(::parseTime),
            skipOffset = parseOffset(linear.getAttribute("skipoffset")),
            mediaFiles = linear.child("MediaFiles")?.children("MediaFile").orEmpty().mapNotNull(::parseMediaFile),
            trackingEvents = tracking,
            progressEvents = progress,
            clickThroughUrl = clicks?.child("ClickThrough")?.text(),
            clickTrackingUrls = clicks?.children("ClickTracking")?.urls().orEmpty(),
        )
    }

    private fun parseMediaFile(node: Element): VastMediaFile? {
        // A MediaFile with blank text is dropped. Numeric attributes that are missing or are not
        // integers become 0 for size and null for bitrate.
        val url = node.text() ?: return null
        // Streaming media needs a streaming player; only files that can be downloaded are kept.
        if (node.getAttribute("delivery").equals("streaming", ignoreCase = true)) return null
        // Example: bitrate="" with maxBitrate="2500" gives 2500, and both absent gives null;
        // mimeType stays empty when type is missing.
        return VastMediaFile(
            url = url,
            mimeType = node.getAttribute("type").trim(),
            widthPx = node.getAttribute("width").trim().toIntOrNull() ?: 0,
            heightPx = node.getAttribute("height").trim().toIntOrNull() ?: 0,
            bitrateKbps = (node.getAttribute("bitrate").ifBlank { node.getAttribute("maxBitrate") })
                .trim().toIntOrNull(),
        )
    }

    private fun parseCompanion(node: Element): VastCompanion {
        // Each resource element is read on its own, so a Companion may carry several of them; a
        // blank creativeType becomes null, not an empty string.
        val static = node.child("StaticResource")
        val tracking = linkedMapOf<VastTrackingEvent, MutableList<String>>()
        node.child("TrackingEvents")?.children("Tracking")?.forEach { tracker ->
            val url = tracker.text() ?: return@forEach
            val event = VastTrackingEvent.fromXmlName(tracker.getAttribute("event")) ?: return@forEach
            tracking.getOrPut(event) { mutableListOf() } += url
        }
        return VastCompanion(
            widthPx = node.getAttribute("width").trim().toIntOrNull() ?: 0,
            heightPx = node.getAttribute("height").trim().toIntOrNull() ?: 0,
            staticResourceUrl = static?.text(),
            staticResourceMimeType = static?.getAttribute("creativeType")?.trim()?.ifEmpty { null },
            htmlResource = node.child("HTMLResource")?.text(),
            iframeResourceUrl = node.child("IFrameResource")?.text(),
            altText = node.child("AltText")?.text(),
            clickThroughUrl = node.child("CompanionClickThrough")?.text(),
            clickTrackingUrls = node.children("CompanionClickTracking").urls(),
            trackingEvents = tracking,
        )
    }

    /**
     * `<AdVerifications>` of VAST 4, or the VAST 3 form inside
     * `<Extensions><Extension type="AdVerifications">`. Only OMID JavaScript resources count.
     */
    private fun parseVerifications(adBody: Element): List<VastVerification> {
        // VAST 4 and VAST 3 blocks are merged, the direct AdVerifications first, so a document
        // that carries both yields verifications from each.
        val blocks = listOfNotNull(adBody.child("AdVerifications")) +
            adBody.child("Extensions")?.children("Extension").orEmpty()
                .filter { it.getAttribute("type") == "AdVerifications" }
                .mapNotNull { it.child("AdVerifications") }
        return blocks.flatMap { it.children("Verification") }.mapNotNull { verification ->
            val script = verification.children("JavaScriptResource").firstOrNull {
                val framework = it.getAttribute("apiFramework")
                framework.isEmpty() || framework.equals("omid", ignoreCase = true)
            }
            val url = script?.text() ?: return@mapNotNull null
            VastVerification(
                vendor = verification.getAttribute("vendor").trim().ifEmpty { null },
                jsResourceUrl = url,
                verificationParameters = verification.child("VerificationParameters")?.text(),
            )
        }
    }

    private fun Element.creatives(): List<Element> = child("Creatives")?.children("Creative").orEmpty()

    private fun Element.linearElement(): Element? = creatives().firstNotNullOfOrNull { it.child("Linear") }

    private companion object {
        val SUPPORTED_MAJOR_VERSIONS = 2..4

        val EMPTY_LINEAR = VastLinear(
            duration = null,
            skipOffset = null,
            mediaFiles = emptyList(),
            trackingEvents = emptyMap(),
            progressEvents = emptyList(),
            clickThroughUrl = null,
            clickTrackingUrls = emptyList(),
        )

        fun newDocumentBuilderFactory(): DocumentBuilderFactory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = false
            // Entity references are left unexpanded, on top of the resolver and doctype guards in
            // parse.
            isExpandEntityReferences = false
            // Not every parser knows this feature; the XXE guard in parse() does not depend on it.
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        }

        /** `HH:MM:SS` or `HH:MM:SS.mmm`; null when malformed. */
        fun parseTime(text: String): Duration? {
            // Example: "00:01:05.500" splits into 0, 1 and 5.5, which gives (0 + 60) × 1000 + 5500
            // = 65500 ms.
            val parts = text.trim().split(':')
            if (parts.size != 3) return null
            val hours = parts[0].toIntOrNull() ?: return null
            val minutes = parts[1].toIntOrNull() ?: return null
            val seconds = parts[2].toDoubleOrNull() ?: return null
            // Seconds must be below 60 and minutes within 0..59, so "00:00:60" and "00:60:00" give
            // null; hours have no upper bound.
            if (hours < 0 || minutes !in 0..59 || seconds < 0.0 || seconds >= 60.0) return null
            return ((hours * 3600 + minutes * 60) * 1000L + (seconds * 1000).toLong()).milliseconds
        }

        /** A time (`HH:MM:SS[.mmm]`) or a percentage (`n%`) offset; null when empty or malformed. */
        fun parseOffset(text: String?): VastSkipOffset? {
            val value = text?.trim().orEmpty()
            if (value.isEmpty()) return null
            if (value.endsWith("%")) {
                // Fractions are truncated, so "12.7%" gives 12; values outside 0..100, such as
                // "150%", give null.
                val percent = value.dropLast(1).trim().toDoubleOrNull() ?: return null
                return if (percent in 0.0..100.0) VastSkipOffset.Percent(percent.toInt()) else null
            }
            // Anything else must be a full time, so a bare "5" gives null.
            return parseTime(value)?.let { VastSkipOffset.Time(it) }
        }

        /**
         * Walks direct children only, not deeper descendants, in document order; text, comment and
         * CDATA nodes are skipped.
         */
        fun Element.children(tagName: String): List<Element> {
            val result = mutableListOf<Element>()
            var node: Node? = firstChild
            while (node != null) {
                if (node is Element && node.tagName == tagName) result += node
                node = node.nextSibling
            }
            return result
        }

        fun Element.child(tagName: String): Element? = children(tagName).firstOrNull()

        /** Trimmed text content (CDATA included), or null when blank. */
        fun Element.text(): String? = textContent?.trim()?.ifEmpty { null }

        /**
         * Elements whose text is blank are left out, so an empty Impression adds no URL.
         */
        fun List<Element>.urls(): List<String> = mapNotNull { it.text() }
    }
}
