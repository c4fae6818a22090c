/*
 * Suspending wrapper that calls DownloadEngine.downloadParallel with null URL, name, file, folder
 * and callback arguments and zero buffer and chunk sizes, returning its result.
 */
package com.ixnedor.sdk.ads.video.downloader.impl

internal class DownloadEngineDownloadParallel1(
    private val engine: DownloadEngine,
) {
    operator suspend fun invoke(result: Any?): Any? {
        return engine.downloadParallel(
            url = null,
            fileNameUuid = null,
            destFile = null,
            cacheFolder = null,
            bufferSize = 0,
            chunkSize = 0,
            onProgress = null,
        )
    }
}
