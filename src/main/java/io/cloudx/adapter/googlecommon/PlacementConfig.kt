package io.cloudx.adapter.googlecommon

import android.os.Bundle
import org.json.JSONArray

/** How long an idle warm fill is retained before the worker reloads it. */
private const val DEFAULT_FILL_TTL_MS: Long = 60L * 60L * 1000L

/** Refresh window before a fill expires. */
internal const val REFRESH_WINDOW_MS: Long = 10L * 60L * 1000L

/**
 * Fill TTL for a [PlacementFormat]. Every format currently resolves to
 * [DEFAULT_FILL_TTL_MS].
 */
internal fun fillTtlMs(format: PlacementFormat): Long = DEFAULT_FILL_TTL_MS

/**
 * Placement descriptor, parsed from a JSON string or from bundles.
 */
public data class PlacementConfig(
    val type: PlacementType,
    val adUnitId: String,
    val format: PlacementFormat,
) {

    public companion object {
        /**
         * Parses a JSON array of `{"type":"BANNER","adUnitId":"X","format":"MREC"}`
         * into [PlacementConfig] descriptors with format inlined. Drops entries
         * with blank `adUnitId`, unknown/missing `type`, or unknown/missing
         * `format`. Returns an empty list for null, blank or invalid JSON.
         */
        public fun parseList(json: String?): List<PlacementConfig> {
            // Null, empty and whitespace-only input all give an empty list.
            if (json.isNullOrBlank()) return emptyList()
            // Input that is not a JSON array, such as an object or broken text, gives an empty
            // list instead of throwing.
            val arr = runCatching { JSONArray(json) }.getOrElse { return emptyList() }
            val out = mutableListOf<PlacementConfig>()
            for (i in 0 until arr.length()) {
                // Elements that are not objects, such as strings or numbers, are skipped.
                val o = arr.optJSONObject(i) ?: continue
                // optString gives an empty string for a missing key, so a missing type is rejected
                // by fromString here.
                val type = PlacementType.fromString(o.optString("type")) ?: continue
                // The id is trimmed before it is checked and stored, so " X " and "X" become the
                // same key.
                val id = o.optString("adUnitId").trim()
                if (id.isBlank()) continue
                val format = PlacementFormat.fromString(o.optString("format")) ?: continue
                out.add(
                    PlacementConfig(
                        type = type,
                        adUnitId = id,
                        format = format,
                    )
                )
            }
            // Order is kept and duplicates are not removed; the worker's map later keeps only the
            // last entry for each id.
            return out
        }

        /**
         * Parses a list of `Bundle`s into [PlacementConfig] descriptors with
         * format inlined. Mirrors [parseList] but reads structured extras
         * instead of a JSON string. Drops entries with blank `adUnitId` or
         * unknown/missing `type` / `format`.
         */
        public fun parseBundles(bundles: List<Bundle>?): List<PlacementConfig> {
            // Null and empty input both give an empty list.
            if (bundles.isNullOrEmpty()) return emptyList()
            return bundles.mapNotNull { b ->
                val type = PlacementType.fromString(b.getString("type"))
                    ?: return@mapNotNull null
                // A missing key gives null, which becomes an empty string and is then rejected as
                // blank.
                val id = b.getString("adUnitId")?.trim().orEmpty()
                if (id.isBlank()) return@mapNotNull null
                val format = PlacementFormat.fromString(b.getString("format"))
                    ?: return@mapNotNull null
                PlacementConfig(
                    type = type,
                    adUnitId = id,
                    format = format,
                )
            }
        }
    }
}
