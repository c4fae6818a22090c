package io.cloudx.adapter.googlewaterfall

import android.os.Bundle

import io.cloudx.adapter.googlecommon.PlacementConfig

/**
 * The Google ad unit a bid was made for; the bid's adm must carry the same id.
 */
internal fun getAdUnitId(serverExtras: Bundle): String? = serverExtras.getString("ad_unit_id")

/**
 * Placements to prefetch, from the bidder's init data under "googleWaterfallPlacements": a
 * list of objects (as the config's JSON array arrives) or a JSON array string. Null or absent
 * gives an empty list.
 */
internal fun getGoogleWaterfallPlacements(serverExtras: Bundle?): List<PlacementConfig> {
    val extras = serverExtras ?: return emptyList()
    // get() is needed because the value may be a String or an ArrayList. List elements that are
    // not Bundles are dropped.
    @Suppress("DEPRECATION")
    return when (val raw = extras.get(KEY_PLACEMENTS)) {
        is String -> PlacementConfig.parseList(raw)
        is ArrayList<*> -> PlacementConfig.parseBundles(raw.filterIsInstance<Bundle>())
        else -> emptyList()
    }
}

private const val KEY_PLACEMENTS = "googleWaterfallPlacements"
