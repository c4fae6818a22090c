package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import java.io.IOException
import kotlin.jvm.Throws

/**
 * Process-wide cache: the template is read from assets once and shared by every builder.
 */
internal object MraidJavaScriptAsset {
    private const val ASSET_NAME = "cloudx_mraid.js"

    @Volatile
    private var cachedTemplate: String? = null

    /**
     * The first call reads the bundled template; subsequent calls return the in-memory copy.
     *
     * @throws java.io.IOException if `cloudx_mraid.js` is missing or unreadable in the app assets.
     */
    @Throws(IOException::class)
    fun load(context: Context): String {
        // Fast path without locking; the volatile read makes a template stored by another thread
        // visible.
        cachedTemplate?.let { return it }
        // Re-checking inside the lock keeps two threads from both reading the asset; if the read
        // throws, nothing is cached and the next call retries.
        return synchronized(this) {
            cachedTemplate ?: context.assets.open(ASSET_NAME).bufferedReader().use { it.readText() }.also {
                cachedTemplate = it
            }
        }
    }
}
