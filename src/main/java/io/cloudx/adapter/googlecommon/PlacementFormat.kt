/*
 * Lists the ad formats a placement can have and parses a name into one case-insensitively,
 * returning null for null or unknown text.
 */
package io.cloudx.adapter.googlecommon

import java.util.Locale

enum class PlacementFormat {
    Banner,
    Mrec,
    Interstitial,
    Rewarded,
    Native,
    AppOpen;

    companion object {
        /**
         * AppOpen matches only the underscored spelling app_open.
         */
        fun fromString(value: String?): PlacementFormat? =
            when (value?.lowercase(Locale.ROOT)) {
                "banner" -> Banner
                "native" -> Native
                "rewarded" -> Rewarded
                "mrec" -> Mrec
                "interstitial" -> Interstitial
                "app_open" -> AppOpen
                else -> null
            }
    }
}
