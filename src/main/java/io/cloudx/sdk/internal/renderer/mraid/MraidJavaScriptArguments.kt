package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.common.ViewExposure
import org.json.JSONObject

/** [value] as a double-quoted JavaScript string literal, ready to pass to a runtime call. */
internal fun toJavaScriptArgument(value: String): String =
    JSONObject.quote(value)
        // JSON allows these two line separators inside strings, older JavaScript does not.
        .replace("\u2028", "\\u2028")
        .replace("\u2029", "\\u2029")

/**
 * The arguments of MRAID `exposureChange`: the exposed percentage, the visible rectangle in dp
 * (null when nothing is visible) and the occlusion rectangles (null, not measured).
 */
internal fun ViewExposure.toJavaScriptArgument(density: Float): String {
    val rect = visibleRectangle
    // Nothing counts as visible when the percentage is zero or the rectangle is empty. Pixels are
    // divided by density and truncated, e.g. a width of 1080 px at density 2.625 becomes 411 dp.
    val visibleRectangle = if (exposedPercentage <= 0f || rect.width <= 0 || rect.height <= 0) {
        "null"
    } else {
        "{x:${(rect.left / density).toInt()},y:${(rect.top / density).toInt()}," +
            "width:${(rect.width / density).toInt()},height:${(rect.height / density).toInt()}}"
    }
    // The percentage is a Float and prints with a decimal point, e.g. 50.0, which JavaScript reads
    // as a plain number.
    return "$exposedPercentage, $visibleRectangle, null"
}
