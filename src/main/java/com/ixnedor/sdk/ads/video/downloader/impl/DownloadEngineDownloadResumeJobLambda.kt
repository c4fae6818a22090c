/*
 * Resumes one partly written chunk by requesting only the bytes still missing, with the progress
 * file's token. It then hands that connection to downloadChunk together with the chunk's full
 * range and its count of bytes already written.
 */
package com.ixnedor.sdk.ads.video.downloader.impl

import com.ixnedor.sdk.internal.ChunkRange
import com.ixnedor.sdk.internal.DownloadProgressFile
import com.ixnedor.sdk.internal.PartialChunk

import java.io.File
import java.net.URL

internal class DownloadEngineDownloadResumeJobLambda(
    private val chunk: PartialChunk,
    private val engine: DownloadEngine,
    private val url: URL,
    private val progressFile: DownloadProgressFile,
    private val destFile: File,
    private val index: Int,
    private val progressFlushBytes: Int,
) {
    suspend operator fun invoke() {
        // Continue after the bytes of this chunk that are already written
        val start = chunk.start + chunk.downloadedBytes
        val end = chunk.end - 1
        val connection = engine.openConnection(
            url = url,
            start = start,
            end = end,
            progressToken = progressFile.token,
        )
        // The range keeps the original start, with downloadedBytes alongside. For example, start
        // 1000, end 2000 and 300 bytes done requests 1300 through 1999 but passes ChunkRange(1000,
        // 2000, 300).
        engine.downloadChunk(
            destFile,
            ChunkRange(chunk.start, chunk.end, chunk.downloadedBytes),
            connection,
            progressFile,
            index,
            progressFlushBytes,
        )
    }
}
