/*
 * Turns a side name into Left or Right by a case-insensitive match, so "right" gives Right, while
 * any other text, such as "Top", is logged as a warning and becomes Left.
 */
package io.cloudx.sdk.jni_bridge

import io.cloudx.sdk.internal.CXLogger

enum class AdViewVerticalPosition {
    Left, Right;

    companion object {
        private val logger = CXLogger.forComponent("AdViewVerticalPosition")

        fun fromString(value: String): AdViewVerticalPosition {
            val position = entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
            if (position == null) {
                logger.w("Invalid AdViewVerticalPosition: $value. Falling back to Left. Valid values: ${entries.joinToString { it.name }}")
                return Left
            }
            return position
        }
    }
}
