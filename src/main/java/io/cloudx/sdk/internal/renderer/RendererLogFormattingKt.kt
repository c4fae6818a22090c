/*
 * Reduces a URL to its scheme and host for logs, with fallbacks when either is missing or blank.
 */
package io.cloudx.sdk.internal.renderer

import android.net.Uri

internal fun String.toLogUrlSummary(): String {
    val uri = runCatching { Uri.parse(this) }.getOrNull()
    val scheme = uri?.scheme?.takeIf(String::isNotBlank) ?: "unknown"
    val host = uri?.host?.takeIf(String::isNotBlank) ?: "none"
    return "scheme=$scheme, host=$host"
}
