/*
 * Builds a fire-time tracking URL by replacing each known macro token in a fixed order, then
 * deleting any bracketed uppercase token still left. Each value is computed only when its token
 * appears in the URL. Timestamp, playhead and asset URI values are percent-encoded, while the
 * cache buster and error code are inserted as plain digits. Nothing is shared between calls.
 */
package io.cloudx.sdk.internal.renderer.vast

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random
import kotlin.text.Regex
import kotlin.time.Duration

/**
 * Substitutes VAST macros in tracking URLs at fire time (playhead and asset
 * changes during playback).
 *
 * Macros that are left unresolved (no value supplied) are stripped.
 */
internal object VastMacros {

    /**
     * Supplied values cannot be stripped by the final regex, because URL encoding turns brackets
     * into percent escapes.
     */
    fun substitute(
        url: String,
        values: VastMacroValues,
        nowEpochMs: Long = System.currentTimeMillis(),
        random: Random = Random.Default,
    ): String {
        var result = url
        result = replace(result, TIMESTAMP) { esc(formatTimestamp(nowEpochMs)) }
        // Pads to eight digits from 0 to 99,999,999, so a draw of 42 becomes "00000042".
        result = replace(result, CACHEBUSTING) { "%08d".format(Locale.US, random.nextInt(100_000_000)) }
        values.contentPlayhead?.let { playhead ->
            result = replace(result, CONTENTPLAYHEAD) { esc(formatPlayhead(playhead)) }
        }
        values.assetUri?.let { uri ->
            result = replace(result, ASSETURI) { esc(uri) }
        }
        values.errorCode?.let { code ->
            result = replace(result, ERRORCODE) { code.toString() }
        }
        // Strip any remaining unresolved [MACRO] tokens.
        return MACRO_TOKEN_REGEX.replace(result, "")
    }

    /**
     * The value lambda runs only when the token is present, so absent tokens cost no formatting or
     * random draw.
     */
    private inline fun replace(source: String, token: String, value: () -> String): String =
        if (source.contains(token)) source.replace(token, value()) else source

    private fun esc(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun formatTimestamp(epochMs: Long): String {
        // For example, epoch 0 gives "1970-01-01T00:00:00.000+0000".
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return fmt.format(Date(epochMs))
    }

    /**
     * For example, 3,725,042 ms gives "01:02:05.042".
     */
    private fun formatPlayhead(playhead: Duration): String {
        val totalMs = playhead.inWholeMilliseconds
        val totalSeconds = totalMs / 1_000
        val hours = totalSeconds / 3_600
        val minutes = (totalSeconds % 3_600) / 60
        val seconds = totalSeconds % 60
        val millis = totalMs % 1_000
        return "%02d:%02d:%02d.%03d".format(Locale.US, hours, minutes, seconds, millis)
    }

    private const val TIMESTAMP = "[TIMESTAMP]"
    private const val CACHEBUSTING = "[CACHEBUSTING]"
    private const val CONTENTPLAYHEAD = "[CONTENTPLAYHEAD]"
    private const val ASSETURI = "[ASSETURI]"
    private const val ERRORCODE = "[ERRORCODE]"
    /**
     * Matches tokens such as [ADCOUNT], but not lowercase or digit-first brackets.
     */
    private val MACRO_TOKEN_REGEX = Regex("""\[[A-Z][A-Z0-9_]*]""")
}
