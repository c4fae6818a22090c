package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import android.provider.Settings
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Provides access to the device's `Settings.Secure.ANDROID_ID`.
 * Obtained via instance(context) which uses a process-wide singleton.
 */
internal class AndroidIdProvider(private val context: Context) {

    /**
     * Device's android ID. Never null (can be blank). This value is computed lazily on first access.
     */
    val androidId: String by lazy {
        // ANDROID_ID is read once and held for the process. A null from the resolver becomes an
        // empty string, so callers never null-check it.
        @Suppress("HardwareIds")
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    /**
     * Each provider keeps its own ContextSingleton, so every instance call in a process shares one
     * AndroidIdProvider.
     */
    companion object {
        // Process-wide singleton
        private val singleton = ContextSingleton { context: Context ->
            AndroidIdProvider(context)
        }

        /**
         * Returns the process-wide singleton instance of AndroidIdProvider.
         */
        fun instance(context: Context): AndroidIdProvider = singleton.get(context)
    }
}
