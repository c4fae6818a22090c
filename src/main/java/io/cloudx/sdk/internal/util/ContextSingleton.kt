package io.cloudx.sdk.internal.util

import android.content.Context

/**
 * SDK uses Application Context to create single instances.
 */
class ContextSingleton<out T>(private val factory: (Context) -> T) {

    /**
     * Volatile makes a fully published instance visible to threads that read it outside the lock.
     */
    @Volatile
    private var instance: T? = null

    fun get(context: Context): T {
        // Double-checked locking: the second check stops two threads that both saw null from each
        // creating an instance.
        return instance ?: synchronized(this) {
            // Application context is used so the singleton does not keep an Activity alive; the
            // first caller's context decides the instance.
            instance ?: factory(context.applicationContext).also { instance = it }
        }
    }

}
