/*
 * Turns a position name into one of nine screen positions by a case-insensitive match on the
 * constant names, logging a warning that lists the valid names and returning BottomCenter when
 * nothing matches.
 */
package io.cloudx.sdk.jni_bridge

import io.cloudx.sdk.internal.CXLogger

enum class AdViewPosition {
    TopLeft, TopCenter, TopRight,
    CenterLeft, Centered, CenterRight,
    BottomLeft, BottomCenter, BottomRight;

    companion object {
        private val logger = CXLogger.forComponent("AdViewPosition")

        fun fromString(value: String): AdViewPosition {
            val position = entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
            if (position == null) {
                logger.w("Invalid AdViewPosition: $value. Falling back to BottomCenter. Valid values: ${entries.joinToString { it.name }}")
                return BottomCenter
            }
            return position
        }
    }
}
