/*
 * Suspending wrapper that calls DownloadEngine.download with null for every argument except
 * chunkSize, which is zero, and returns its result.
 */
package com.ixnedor.sdk.ads.video.downloader.impl

internal class DownloadEngineDownload1(
    private val engine: DownloadEngine,
) {
    operator suspend fun invoke(result: Any?): Any? {
        return engine.download(
            url = null,
            level0Tag = null,
            subtask = null,
            context = null,
            chunkSize = 0,
            requestHeaders = null,
            request = null,
            onProgress = null,
        )
    }
}
