package io.cloudx.sdk.internal.renderer.vast.media

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.vast.VastMediaFile
import io.cloudx.sdk.internal.renderer.vast.vastFailure
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads VAST media files to the [VastMediaCache], bounded by size, timeout, redirect policy,
 * and HTTPS-only URLs. Downloads stream to a `.part` file and are renamed into place on success,
 * so a half-written file is never served as a cache hit.
 */
internal class VastMediaDownloader(
    private val cache: VastMediaCache,
    client: OkHttpClient,
    downloadTimeout: Duration = DOWNLOAD_TIMEOUT,
    private val maxMediaBytes: Long = MAX_MEDIA_FILE_BYTES,
) {

    // Redirects between HTTPS and HTTP are not followed, so an HTTPS media URL cannot be
    // redirected to a plain HTTP one.
    private val httpClient: OkHttpClient = client.newBuilder()
        .callTimeout(downloadTimeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        .followSslRedirects(false)
        .build()

    /** Downloads [mediaFile]'s bytes to its cache path, or returns its cached file on a hit. */
    suspend fun download(mediaFile: VastMediaFile): CXResult<File> {
        val extension = EXTENSION_BY_MIME[mediaFile.mimeType]
            ?: return vastFailure(403, "Unsupported media MIME type: ${mediaFile.mimeType}")
        // Checked on the raw string because toHttpUrlOrNull also accepts plain http URLs.
        if (!mediaFile.url.startsWith("https://", ignoreCase = true))
            return vastFailure(403, "Media URL must be HTTPS: ${mediaFile.url}")
        val url = mediaFile.url.toHttpUrlOrNull()
            ?: return vastFailure(403, "Invalid media URL: ${mediaFile.url}")

        return withIOContext {
            val target = cache.fileFor(mediaFile.url, extension)
            // A zero-length file is not treated as a hit and is downloaded again.
            if (target.exists() && target.length() > 0) {
                logger.d("Media cache hit: ${target.name}")
                cache.touch(target)
                toSuccess(target)
            } else {
                try {
                    fetchToFile(url, target)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (timeout: InterruptedIOException) {
                    vastFailure(402, "Media download timed out: ${mediaFile.url}", timeout)
                } catch (error: IOException) {
                    vastFailure(401, "Media download failed: ${error.message}", error)
                }
            }
        }
    }

    private fun fetchToFile(url: HttpUrl, target: File): CXResult<File> {
        val request = Request.Builder().url(url).get().build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful)
                return vastFailure(401, "Media download returned HTTP ${response.code}.")
            val body = response.body ?: return vastFailure(401, "Media download returned an empty body.")
            val declaredLength = body.contentLength()
            // contentLength is -1 when unknown, which passes here; copyCappedTo enforces the cap
            // on the actual bytes.
            if (declaredLength > maxMediaBytes) {
                return vastFailure(403, "Media file declares $declaredLength bytes, exceeding the $maxMediaBytes cap.")
            }
            // Reserves the full per-file cap rather than the declared length, since the declared
            // length may be unknown or understated.
            if (!cache.ensureCapacity(maxMediaBytes))
                return vastFailure(403, "Media cache cannot make room for the download.")

            val part = cache.partFileFor(target)
            var promoted = false
            try {
                val copiedWithinCap = copyCappedTo(body.byteStream(), part)
                if (!copiedWithinCap) return vastFailure(403, "Media file exceeds the $maxMediaBytes byte cap.")

                if (part.length() == 0L) return vastFailure(401, "Media download returned 0 bytes.")

                // On some platforms renameTo will not replace an existing file, so another
                // download finishing the same target first can make it fail.
                if (!part.renameTo(target)) {
                    // The rename can fail while the target exists: delete it (unless leased) and retry.
                    cache.delete(target)
                    if (!part.renameTo(target)) {
                        return vastFailure(401, "Could not move completed download into place.")
                    }
                }
                // Set only after promotion so the finally block does not delete a `.part` that has
                // already become the target.
                promoted = true
                logger.d("Media downloaded: ${target.name} (${target.length()} bytes)")
                return toSuccess(target)
            } finally {
                // Every early return and thrown exception after the part file is chosen removes
                // the fragment here.
                if (!promoted) cache.delete(part)
            }
        }
    }

    /**
     * Streams [input] into [part], aborting once the cap is exceeded.
     * @return true if the file completed within the cap, false if the cap was hit.
     */
    private fun copyCappedTo(input: InputStream, part: File): Boolean {
        var totalBytes = 0L
        part.outputStream().use { output ->
            val buffer = ByteArray(COPY_BUFFER_BYTES)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) return true
                totalBytes += read
                // Checked before writing, so the fragment never holds more than maxMediaBytes; one
                // byte over the cap returns false.
                if (totalBytes > maxMediaBytes) return false
                output.write(buffer, 0, read)
            }
        }
    }

    companion object {
        const val MAX_MEDIA_FILE_BYTES = 50L * 1024 * 1024
        private const val COPY_BUFFER_BYTES = 64 * 1024
        val DOWNLOAD_TIMEOUT = 30.seconds
        private val logger = CXLogger.forComponent("VastMediaDownloader")

        /** Cache-file extension per supported media MIME type; unsupported MIMEs are rejected. */
        val EXTENSION_BY_MIME = mapOf(
            "video/mp4" to "mp4",
            "video/webm" to "webm",
            "video/3gpp" to "3gp",
        )
    }
}
