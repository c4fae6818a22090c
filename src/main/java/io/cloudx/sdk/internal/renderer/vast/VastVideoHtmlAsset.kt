/*
 * Reads the bundled player HTML once and serves the cached text afterwards, using double-checked
 * locking.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context

/** Loads and caches the WebView-player HTML template from bundled assets. */
internal object VastVideoHtmlAsset {

    private const val ASSET_NAME = "cloudx_vast_video.html"

    @Volatile
    private var cachedTemplate: String? = null

    fun load(context: Context): String {
        // Fast path without locking; the volatile field makes a stored template visible to every
        // thread.
        cachedTemplate?.let { return it }

        return synchronized(this) {
            cachedTemplate ?: context.assets.open(ASSET_NAME).bufferedReader(Charsets.UTF_8).use { reader ->
                reader.readText()
            }.also { cachedTemplate = it }
        }
    }
}
