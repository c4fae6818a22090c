package io.cloudx.adapter.ixnedor

import android.os.Handler
import android.os.Looper

/**
 * Runs blocks on the main thread: immediately when already there, otherwise posted to a
 * main-looper handler.
 */
internal object IxnedorNativeMainThread {
    /**
     * Lazy, so no Handler is built until a block is actually posted from off the main thread.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun run(block: () -> Unit) {
        // Runs inline on the main thread, so the block finishes before run returns; from other
        // threads it runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            handler.post(block)
        }
    }
}
