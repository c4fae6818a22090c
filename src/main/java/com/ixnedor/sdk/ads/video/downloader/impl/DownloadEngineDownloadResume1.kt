/*
 * Suspending wrapper that calls DownloadEngine.downloadResume with null URL, file and name
 * arguments and a zero flush size.
 */
package com.ixnedor.sdk.ads.video.downloader.impl

internal class DownloadEngineDownloadResume1(
    private val engine: DownloadEngine,
) {
    operator suspend fun invoke(result: Any?): Any? {
        return engine.downloadResume(
            url = null,
            destFile = null,
            fileNameUuid = null,
            progressFlushBytes = 0,
        )
    }
}
