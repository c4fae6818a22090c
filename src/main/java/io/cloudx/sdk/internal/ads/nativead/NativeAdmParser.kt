package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parses an OpenRTB native `adm` JSON payload into [NativeAdmAssets].
 *
 * Accepted shapes (each for a single native impression):
 * - `{ "native": { "assets": [...], "link": {...} } }`
 * - `{ "native": [ { "assets": [...], "link": {...} } ] }` (native as an array)
 * - `{ "assets": [...], "link": {...} }` (bare native object, no wrapper)
 *
 * Asset semantics follow the OpenRTB native spec:
 * - `title.text` -> [NativeAdmAssets.title]
 * - `img.type == 1` (Icon) -> [NativeAdmAssets.iconUrl]
 * - `img.type == 3` (Main) -> [NativeAdmAssets.mainImageUrl]
 * - `data.type == 1` (Sponsored), `== 2` (Description) -> [NativeAdmAssets.advertiser]/[NativeAdmAssets.body]
 * - `data.type == 3` (Rating) -> [NativeAdmAssets.starRating]
 * - `data.type == 12` (CTA Text) -> [NativeAdmAssets.callToAction]
 * - `link.url` -> [NativeAdmAssets.linkUrl]
 *
 */
internal object NativeAdmParser {

    private const val KEY_NATIVE = "native"
    private const val KEY_ASSETS = "assets"
    private const val KEY_LINK = "link"
    private const val KEY_TITLE = "title"
    private const val KEY_IMG = "img"
    private const val KEY_DATA = "data"
    private const val KEY_TEXT = "text"
    private const val KEY_URL = "url"
    private const val KEY_TYPE = "type"
    private const val KEY_VALUE = "value"
    private const val KEY_VIDEO = "video"

    // OpenRTB native asset data-object types handled below.
    private const val DATA_TYPE_SPONSORED = 1
    private const val DATA_TYPE_BODY = 2
    private const val DATA_TYPE_RATING = 3
    private const val DATA_TYPE_CTA = 12

    // OpenRTB native asset image types used.
    private const val IMG_TYPE_ICON = 1
    private const val IMG_TYPE_MAIN = 3

    private val logger: CloudXLogger = CXLogger.forComponent("NativeAdmParser")

    /**
     * Returns true if the OpenRTB native `adm` contains a `video` asset in
     * `native.assets[]`. If markup fails to parse, returns false so the bid is
     * treated as non-video.
     */
    fun hasVideoAsset(adm: String): Boolean {
        if (adm.isBlank()) return false
        return try {
            // Malformed JSON throws here and is caught below. An empty or whitespace adm has
            // already returned false, so it never reaches the parser.
            val nativeObject = nativeObjectOf(JSONObject(adm))
            val assets = nativeObject.optJSONArray(KEY_ASSETS) ?: return false
            (0 until assets.length()).any { i ->
                assets.optJSONObject(i)?.optJSONObject(KEY_VIDEO) != null
            }
        } catch (e: JSONException) {
            logger.w("Failed to parse adm for video detection; treating as non-video", e)
            false
        }
    }

    /**
     * A root-level "assets" key wins over any "native" wrapper. For an array wrapper only element
     * 0 is used. An empty array or a non-object first element falls back to the root, which then
     * yields no assets.
     */
    private fun nativeObjectOf(root: JSONObject): JSONObject = when {
        root.has(KEY_ASSETS) -> root
        root.opt(KEY_NATIVE) is JSONObject -> root.getJSONObject(KEY_NATIVE)
        root.opt(KEY_NATIVE) is JSONArray -> root.getJSONArray(KEY_NATIVE).optJSONObject(0) ?: root
        else -> root
    }

    /**
     * Parses [adm] into [NativeAdmAssets]. Throws [JSONException] on malformed JSON.
     */
    @Throws(JSONException::class)
    fun parse(adm: String): NativeAdmAssets {
        // Unlike hasVideoAsset, a malformed payload propagates JSONException to the caller instead
        // of being swallowed.
        val nativeObject = nativeObjectOf(JSONObject(adm))

        var title: String? = null
        var body: String? = null
        var advertiser: String? = null
        var callToAction: String? = null
        var starRating: Double? = null
        var iconUrl: String? = null
        var mainImageUrl: String? = null

        // A missing or non-array "assets" leaves every asset field null, but the link URL is still
        // read below.
        val assets = nativeObject.optJSONArray(KEY_ASSETS)
        if (assets != null) {
            for (i in 0 until assets.length()) {
                val asset = assets.optJSONObject(i) ?: continue
                // When several assets match the same field, the last non-blank one in array order
                // wins. This applies to title, images and data alike.
                asset.optJSONObject(KEY_TITLE)?.optString(KEY_TEXT)
                    ?.takeIf { it.isNotBlank() }?.let { title = it }

                asset.optJSONObject(KEY_IMG)?.let { img ->
                    val url = img.optString(KEY_URL).takeIf { it.isNotBlank() } ?: return@let
                    // A missing or non-numeric type maps to -1 and matches nothing. Image types
                    // other than icon and main are ignored.
                    when (img.optInt(KEY_TYPE, -1)) {
                        IMG_TYPE_ICON -> iconUrl = url
                        IMG_TYPE_MAIN -> mainImageUrl = url
                    }
                }

                asset.optJSONObject(KEY_DATA)?.let { data ->
                    val value = data.optString(KEY_VALUE).takeIf { it.isNotBlank() } ?: return@let
                    when (data.optInt(KEY_TYPE, -1)) {
                        DATA_TYPE_SPONSORED -> advertiser = value
                        DATA_TYPE_BODY -> body = value
                        DATA_TYPE_CTA -> callToAction = value
                        // A non-numeric rating such as "4.5 stars" becomes null. It also
                        // overwrites any earlier valid rating, unlike the blank-skipping text
                        // fields.
                        DATA_TYPE_RATING -> starRating = value.toDoubleOrNull()
                    }
                }
            }
        }

        // Only the top-level link of the native object is read. Per-asset links are not consulted.
        val linkUrl = nativeObject.optJSONObject(KEY_LINK)?.optString(KEY_URL)?.takeIf { it.isNotBlank() }

        // Runs after extraction and only logs, so the presence of tracker fields never changes the
        // returned assets.
        warnOnDroppedTrackers(nativeObject)

        return NativeAdmAssets(
            title = title,
            body = body,
            advertiser = advertiser,
            callToAction = callToAction,
            starRating = starRating,
            iconUrl = iconUrl,
            mainImageUrl = mainImageUrl,
            linkUrl = linkUrl,
        )
    }

    /**
     * Surface dropped measurement fields so a payload carrying them isn't silently accepted.
     * Warns only; does not affect parsing or delivery.
     */
    private fun warnOnDroppedTrackers(nativeObject: JSONObject) {
        // Names are collected in a fixed order so the warning lists them consistently, e.g.
        // "eventtrackers, link.clicktrackers".
        val dropped = buildList {
            if (nativeObject.has(KEY_EVENT_TRACKERS)) add(KEY_EVENT_TRACKERS)
            if (nativeObject.has(KEY_IMP_TRACKERS)) add(KEY_IMP_TRACKERS)
            if (nativeObject.optJSONObject(KEY_LINK)?.has(KEY_CLICK_TRACKERS) == true) {
                add("link.$KEY_CLICK_TRACKERS")
            }
        }
        if (dropped.isNotEmpty()) {
            logger.w(
                "Native adm tracker fields present but dropped during parse: ${dropped.joinToString()}. " +
                    "Measurement gap until the parser supports them."
            )
        }
    }

    private const val KEY_EVENT_TRACKERS = "eventtrackers"
    private const val KEY_IMP_TRACKERS = "imptrackers"
    private const val KEY_CLICK_TRACKERS = "clicktrackers"
}
