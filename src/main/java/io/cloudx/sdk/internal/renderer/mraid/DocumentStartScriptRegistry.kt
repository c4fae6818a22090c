package io.cloudx.sdk.internal.renderer.mraid

/**
 * Holds at most one [DocumentStartScriptRegistration]; the previous one is removed before a new
 * one replaces it.
 */
class DocumentStartScriptRegistry {
    private var registration: DocumentStartScriptRegistration? = null

    fun replace(newRegistration: DocumentStartScriptRegistration) {
        // If removing the old registration throws, the new one is not stored and the exception
        // reaches the caller.
        remove()
        registration = newRegistration
    }

    fun remove() {
        try {
            registration?.remove()
        } finally {
            registration = null
        }
    }
}
