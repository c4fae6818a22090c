package io.cloudx.sdk.internal.state

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide targeting state set through the public API (hashed user id, user and app
 * key-values) and sent with bid requests.
 */
internal object SdkKeyValueState {

    /**
     * Volatile so that an id set on one thread is seen by bid requests built on another.
     */
    @Volatile
    private var hashedUserId: String? = null

    /**
     * User-level key-values.
     */
    val userKeyValues: MutableMap<String, String> = ConcurrentHashMap()

    /**
     * App-level key-values.
     */
    val appKeyValues: MutableMap<String, String> = ConcurrentHashMap()

    fun setHashedUserId(hashedUserId: String) {
        this.hashedUserId = hashedUserId
    }

    fun getHashedUserId(): String? = hashedUserId

    /**
     * Clears the hashed user id and all key-values.
     */
    fun clear() {
        // The three fields are cleared one after another, not as one step.
        hashedUserId = null
        userKeyValues.clear()
        appKeyValues.clear()
    }
}
