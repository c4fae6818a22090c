/*
 * Resumes a download by running one job per unfinished chunk at the same time on the IO
 * dispatcher, waiting until every job completes.
 */
package com.ixnedor.sdk.ads.video.downloader.impl

import com.ixnedor.sdk.internal.DownloadProgressFile
import com.ixnedor.sdk.internal.PartialChunk

import java.io.File
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class DownloadEngineDownloadResumeLambda(
    private val incompleteIndexed: List<Pair<Int, PartialChunk>>,
    private val engine: DownloadEngine,
    private val url: URL,
    private val progressFile: DownloadProgressFile,
    private val destFile: File,
    private val progressFlushBytes: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<Unit> {
        // Each pair carries the chunk's original index, so skipped finished chunks don't shift the
        // numbering; for example, unfinished chunks 1 and 3 start two jobs given indices 1 and 3.
        // An empty list returns at once, and any failed job makes awaitAll throw.
        return incompleteIndexed.map { (index, chunk) ->
            scope.async(Dispatchers.IO) {
                DownloadEngineDownloadResumeJobLambda(
                    chunk,
                    engine,
                    url,
                    progressFile,
                    destFile,
                    index,
                    progressFlushBytes,
                ).invoke()
            }
        }.awaitAll()
    }
}
