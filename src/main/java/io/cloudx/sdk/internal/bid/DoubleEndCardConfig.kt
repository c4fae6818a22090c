/*
 * Nullable app icon URL, name, call-to-action text and click-through for a double end card.
 */
package io.cloudx.sdk.internal.bid

internal data class DoubleEndCardConfig(
    val appIconUrl: String?,
    val appName: String?,
    val ctaText: String?,
    val clickThrough: String?
)
