/*
 * Starts one download job per chunk on the IO dispatcher and suspends until all of them finish.
 * The chunks of one file are fetched at the same time into the same destination and progress
 * files.
 */
package com.ixnedor.sdk.ads.video.downloader.impl

import com.ixnedor.sdk.internal.ChunkRange
import com.ixnedor.sdk.internal.DownloadProgressFile

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class DownloadEngineDownloadParallelLambda(
    private val chunks: List<ChunkRange>,
    private val chunk0Connection: HttpURLConnection,
    private val engine: DownloadEngine,
    private val url: URL,
    private val destFile: File,
    private val progressFile: DownloadProgressFile,
    private val progressFlushBytes: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<Unit> {
        // The list position becomes the chunk index, so the chunk at position 0 receives the
        // already open connection. An empty list returns an empty result at once, and a failed job
        // makes awaitAll throw.
        return chunks.mapIndexed { index, chunk ->
            scope.async(Dispatchers.IO) {
                DownloadEngineDownloadParallelJobLambda(
                    index,
                    chunk0Connection,
                    engine,
                    url,
                    chunk,
                    destFile,
                    progressFile,
                    progressFlushBytes,
                ).invoke()
            }
        }.awaitAll()
    }
}
