package io.cloudx.sdk.internal.state

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Persistent key-value store for device identifiers and other device signals kept across
 * process starts. A string stored as null still counts as present for [contains], so callers can
 * tell "known to be absent" from "never stored".
 */
internal class DeviceIdStore(
    private val prefs: SharedPreferences,
) {

    /**
     * Present when a real value is stored or a null was recorded.
     */
    @Synchronized
    fun contains(key: String): Boolean = prefs.contains(key) || key in nullKeys()

    @Synchronized
    fun getString(key: String): String? = prefs.getString(key, null)

    @Synchronized
    fun putString(key: String, value: String?) {
        // Copied because the set returned by getStringSet must not be modified in place.
        val nullKeys = nullKeys().toMutableSet()
        val editor = prefs.edit()
        if (value == null) {
            editor.remove(key)
            nullKeys.add(key)
        } else {
            editor.putString(key, value)
            nullKeys.remove(key)
        }
        // The value and the null-key set are written in one apply(), so they are stored together.
        editor.putStringSet(KEY_NULL_KEYS, nullKeys).apply()
    }

    @Synchronized
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    @Synchronized
    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    private fun nullKeys(): Set<String> = prefs.getStringSet(KEY_NULL_KEYS, null) ?: emptySet()

    companion object {
        private const val PREFS_NAME = "cloudx_device_ids"

        /**
         * Keys whose stored value is null.
         */
        private const val KEY_NULL_KEYS = "__null_keys"

        private val singleton = ContextSingleton { context ->
            DeviceIdStore(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
        }

        fun instance(context: Context): DeviceIdStore = singleton.get(context)
    }
}
