/*
 * Names the two ad backends a placement can use; fromString matches case-insensitively, else null.
 */
package io.cloudx.adapter.googlecommon

import java.util.Locale

enum class PlacementType {
    AdMob,
    Gam;

    companion object {
        fun fromString(value: String?): PlacementType? =
            when (value?.lowercase(Locale.ROOT)) {
                "admob" -> AdMob
                "gam" -> Gam
                else -> null
            }
    }
}
