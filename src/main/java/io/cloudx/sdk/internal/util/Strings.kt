package io.cloudx.sdk.internal.util

/**
 * Escapes each semicolon with a backslash, so the text stays one field of a semicolon-separated
 * payload.
 */
internal fun String.escapeSemicolons(): String = replace(";", "\\;")
