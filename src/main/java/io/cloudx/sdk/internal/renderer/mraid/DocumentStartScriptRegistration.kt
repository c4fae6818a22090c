package io.cloudx.sdk.internal.renderer.mraid

import androidx.webkit.ScriptHandler

/** Tracks a group of document-start script handlers as one logical registration. */
class DocumentStartScriptRegistration(private val handlers: List<ScriptHandler>) {
    fun remove() {
        // Every handler is removed even if an earlier one throws; only the first failure is
        // rethrown, later ones are dropped.
        var firstFailure: Exception? = null
        handlers.forEach { handler ->
            try {
                handler.remove()
            } catch (e: Exception) {
                if (firstFailure == null) firstFailure = e
            }
        }
        // Rethrown after the loop so a failure is still reported to the caller.
        firstFailure?.let { throw it }
    }
}
