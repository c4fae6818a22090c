/*
 * Checks URLs before they are used: each converter trims the input, rejects blank text, reads the
 * scheme and returns the trimmed URL only if that scheme is in its allow-list; otherwise it
 * returns null. Click URLs may use http, https, market or intent, while image URLs may use only
 * http or https.
 */
package io.cloudx.sdk.internal.renderer

object RendererClickUrlPolicy {
    private val allowedExternalSchemes = setOf("http", "https", "market", "intent")
    private val allowedImageSchemes = setOf("http", "https")

    /**
     * Returns a trimmed click URL only when it has an allowed external scheme.
     */
    fun toExternalUrl(url: String): String? {
        val trimmedUrl = url.trim()
        if (trimmedUrl.isBlank()) return null
        val scheme = extractScheme(trimmedUrl)
        return if (isAllowedScheme(scheme)) trimmedUrl else null
    }

    /**
     * Lowercases the scheme before the lookup, so callers may pass it in any case; a null scheme
     * is never allowed.
     */
    fun isAllowedScheme(scheme: String?): Boolean {
        val normalized = scheme?.lowercase()
        return normalized != null && normalized in allowedExternalSchemes
    }

    /**
     * Returns a trimmed image URL only when it is a browser-safe network image URL.
     */
    fun toImageUrl(url: String): String? {
        val trimmedUrl = url.trim()
        if (trimmedUrl.isBlank()) return null
        val scheme = extractScheme(trimmedUrl)
        return if (isAllowedImageScheme(scheme)) trimmedUrl else null
    }

    fun isAllowedImageScheme(scheme: String?): Boolean {
        val normalized = scheme?.lowercase()
        return normalized != null && normalized in allowedImageSchemes
    }

    private fun extractScheme(url: String): String? {
        val separator = url.indexOf(':')
        if (separator <= 0) return null

        val rawScheme = url.substring(0, separator)
        if (!rawScheme.first().isLetter()) return null
        if (rawScheme.any { !it.isLetterOrDigit() && it != '+' && it != '-' && it != '.' }) {
            return null
        }

        return rawScheme.lowercase()
    }
}
