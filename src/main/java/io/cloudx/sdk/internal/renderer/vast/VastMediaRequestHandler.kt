package io.cloudx.sdk.internal.renderer.vast

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Serves files from [directory] to a [android.webkit.WebView] under the local origin
 * `https://appassets.androidplatform.net/cloudx-vast/<file>`.
 *
 * Single-range `Range` requests are answered with `206 Partial Content` and a matching `Content-Range` header,
 * both open-ended (`bytes=N-`) and closed-ended (`bytes=N-M`), as well as the suffix form (`bytes=-N`).
 * Requests without a usable range get a full `200 OK`; ranges outside the file get `416`.
 *
 * Only requests under `/cloudx-vast/` on the `appassets.androidplatform.net` host are handled here;
 * everything else returns `null` so the WebView continues with its default behaviour.
 */
internal class VastMediaRequestHandler(
    private val directory: File,
) {

    fun handle(request: WebResourceRequest): WebResourceResponse? {
        val uri = request.url
        if (uri.scheme != "https") return null
        if (uri.host != "appassets.androidplatform.net") return null

        val path = uri.path ?: return null
        val prefix = "/cloudx-vast/"
        if (!path.startsWith(prefix)) return null

        val relativeFilename = path.removePrefix(prefix)
        if (relativeFilename.isBlank()) return notFound()
        // Reject path traversal attempts: only flat filenames inside [directory] are served.
        if ('/' in relativeFilename || ".." in relativeFilename) return notFound()

        val file = File(directory, relativeFilename)
        // Directories and missing files both give 404.
        if (!file.isFile) return notFound()

        val totalSize = file.length()
        // Unknown or missing extensions are served as a generic binary type.
        val mime = MIME_BY_EXTENSION[file.extension.lowercase()] ?: DEFAULT_MIME
        // Header names are matched case-insensitively, because WebView does not promise a
        // particular case.
        val rangeHeader = request.requestHeaders?.entries?.firstOrNull {
            it.key.equals("Range", ignoreCase = true)
        }?.value

        return when (val parsed = parseByteRange(rangeHeader, totalSize)) {
            is ByteRange.NotRanged -> {
                // The file can vanish or become unreadable between the existence check and this
                // open; that case also yields 404.
                val stream = openStream(file) ?: return notFound()
                WebResourceResponse(
                    mime,
                    null,
                    200,
                    "OK",
                    mapOf(
                        "Accept-Ranges" to "bytes",
                        "Content-Length" to totalSize.toString(),
                        "Cache-Control" to "no-store",
                    ),
                    stream,
                )
            }
            is ByteRange.Slice -> {
                val stream = openStream(file) ?: return notFound()
                // Start the body at the first byte of the requested range.
                try {
                    // The channel position is shared with the stream, so moving it skips the bytes
                    // before the range. The stream is not limited to the range: reading continues
                    // to the end of the file, and the declared Content-Length only covers the
                    // slice.
                    stream.channel.position(parsed.first)
                } catch (e: IOException) {
                    // Close here because the stream is not passed to a response on this path.
                    stream.close()
                    return notFound()
                }
                // Both ends are inclusive: bytes 0-99 is 100 bytes.
                val length = parsed.last - parsed.first + 1
                logger.d("206 bytes ${parsed.first}-${parsed.last}/$totalSize for $relativeFilename")
                WebResourceResponse(
                    mime,
                    null,
                    206,
                    "Partial Content",
                    mapOf(
                        "Accept-Ranges" to "bytes",
                        "Content-Length" to length.toString(),
                        "Content-Range" to "bytes ${parsed.first}-${parsed.last}/$totalSize",
                        "Cache-Control" to "no-store",
                    ),
                    stream,
                )
            }
            is ByteRange.Unsatisfiable -> {
                WebResourceResponse(
                    mime,
                    null,
                    416,
                    "Range Not Satisfiable",
                    mapOf(
                        "Content-Range" to "bytes */$totalSize",
                        "Cache-Control" to "no-store",
                    ),
                    ByteArrayInputStream(ByteArray(0)),
                )
            }
        }
    }

    internal fun openStream(file: File): FileInputStream? = try {
        FileInputStream(file)
    } catch (e: IOException) {
        logger.w("Media file unreadable after existence check: ${e.message}")
        null
    }

    private fun notFound(): WebResourceResponse = WebResourceResponse(
        DEFAULT_MIME,
        null,
        404,
        "Not Found",
        emptyMap(),
        ByteArrayInputStream(ByteArray(0)),
    )

    companion object {
        private val logger: CloudXLogger = CXLogger.forComponent("VastMediaRequestHandler")
        const val DEFAULT_MIME = "application/octet-stream"

        val MIME_BY_EXTENSION: Map<String, String> = mapOf(
            "mp4" to "video/mp4",
            "webm" to "video/webm",
            "3gp" to "video/3gpp",
        )
    }
}

/**
 * Parses a single-range `Range` header against a file of [totalBytes] bytes.
 * Missing, malformed and multi-range headers yield [ByteRange.NotRanged].
 */
internal fun parseByteRange(header: String?, totalBytes: Long): ByteRange {
    // An empty file never gets ranged: every header falls back to a full 200 with length 0.
    if (header == null || totalBytes <= 0L) return ByteRange.NotRanged
    val trimmed = header.trim()
    if (!trimmed.startsWith("bytes=", ignoreCase = true)) return ByteRange.NotRanged
    // Drop the "bytes=" unit prefix.
    val spec = trimmed.substring(6)
    // Multi-range requests would need a multipart body, so they fall back to the full file.
    if (',' in spec) return ByteRange.NotRanged
    val parts = spec.split('-', limit = 2)
    if (parts.size != 2) return ByteRange.NotRanged
    val startText = parts[0].trim()
    val endText = parts[1].trim()
    if (startText.isEmpty()) {
        // Suffix form `bytes=-N`: the last N bytes of the file.
        val suffix = endText.toLongOrNull() ?: return ByteRange.NotRanged
        if (suffix < 0L) return ByteRange.NotRanged
        // `bytes=-0` asks for no bytes at all, which can never be satisfied.
        if (suffix == 0L) return ByteRange.Unsatisfiable
        // Example: for a 1000-byte file, `bytes=-200` gives 800..999, and `bytes=-5000` is clamped
        // to 0..999.
        return ByteRange.Slice(maxOf(0L, totalBytes - suffix), totalBytes - 1)
    }
    val start = startText.toLongOrNull() ?: return ByteRange.NotRanged
    if (start < 0L) return ByteRange.NotRanged
    if (start >= totalBytes) return ByteRange.Unsatisfiable
    val end = if (endText.isEmpty()) {
        totalBytes - 1
    } else {
        val requestedEnd = endText.toLongOrNull() ?: return ByteRange.NotRanged
        // A reversed range such as `bytes=50-10` is treated as absent, so the whole file is sent
        // with 200 rather than 416.
        if (requestedEnd < start) return ByteRange.NotRanged
        // The end is clamped to the last byte, so `bytes=0-9999` on a 1000-byte file is served as
        // 0..999, not as 416.
        minOf(requestedEnd, totalBytes - 1)
    }
    return ByteRange.Slice(start, end)
}
