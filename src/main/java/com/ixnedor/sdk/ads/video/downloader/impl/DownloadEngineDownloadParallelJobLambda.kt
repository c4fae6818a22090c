/*
 * Downloads one chunk of a parallel download by choosing a connection for the chunk's range and
 * passing it to the engine's downloadChunk. One instance runs per chunk, and all of them share
 * destFile and progressFile, differing only by index and range.
 */
package com.ixnedor.sdk.ads.video.downloader.impl

import com.ixnedor.sdk.internal.ChunkRange
import com.ixnedor.sdk.internal.DownloadProgressFile

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

internal class DownloadEngineDownloadParallelJobLambda(
    private val index: Int,
    private val chunk0Connection: HttpURLConnection,
    private val engine: DownloadEngine,
    private val url: URL,
    private val chunk: ChunkRange,
    private val destFile: File,
    private val progressFile: DownloadProgressFile,
    private val progressFlushBytes: Int,
) {
    /**
     * Other chunks pass chunk.end minus one as the end; for example, a chunk from 1000 to 2000
     * asks for 1000 through 1999.
     */
    suspend operator fun invoke() {
        // Chunk 0 reuses the connection that is already open
        val connection = if (index == 0) chunk0Connection else
            engine.openConnection(
                url = url,
                start = chunk.start,
                end = chunk.end - 1,
            )
        engine.downloadChunk(
            destFile,
            chunk,
            connection,
            progressFile,
            index,
            progressFlushBytes,
        )
    }
}
