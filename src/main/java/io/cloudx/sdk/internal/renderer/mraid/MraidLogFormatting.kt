package io.cloudx.sdk.internal.renderer.mraid

import android.net.Uri

/** Reduces a URL to its scheme and host for log output. */
internal fun String.toMraidLogUrlSummary(): String {
    // Parsing failures fall back to the placeholders below instead of throwing into logging.
    val uri = runCatching { Uri.parse(this) }.getOrNull()
    val scheme = uri?.scheme?.takeIf { it.isNotBlank() } ?: "unknown"
    val host = uri?.host?.takeIf { it.isNotBlank() } ?: "none"
    return "scheme=$scheme, host=$host"
}
