package io.cloudx.sdk.internal.config

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * [SharedPreferences]-backed store of the last init response: its raw JSON, kept with the app key
 * and SDK version it was fetched for.
 *
 * Writes use `apply()`.
 */
internal class ConfigCacheStore(
    private val prefs: SharedPreferences,
) {

    /**
     * A cached init response and the app key and SDK version it belongs to.
     */
    data class Entry(
        val appKey: String,
        val sdkVersion: String,
        val rawJson: String,
    )

    /** Returns the cached entry, or null when nothing complete is stored. */
    fun read(): Entry? {
        /**
         * Any missing key or blank JSON reads as no entry, so a cleared store reads as empty.
         */
        val appKey = prefs.getString(KEY_APP_KEY, null) ?: return null
        val sdkVersion = prefs.getString(KEY_SDK_VERSION, null) ?: return null
        val rawJson = prefs.getString(KEY_RAW_JSON, null)?.takeIf { it.isNotBlank() } ?: return null
        return Entry(appKey, sdkVersion, rawJson)
    }

    fun write(entry: Entry) {
        // The three keys go in one edit so they are applied together; apply() writes to disk
        // asynchronously.
        prefs.edit()
            .putString(KEY_APP_KEY, entry.appKey)
            .putString(KEY_SDK_VERSION, entry.sdkVersion)
            .putString(KEY_RAW_JSON, entry.rawJson)
            .apply()
    }

    fun clear() {
        // Removes every key in this preferences file, not only the three below.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val PREFS_NAME = "cloudx_config_cache"
        private const val KEY_APP_KEY = "app_key"
        private const val KEY_SDK_VERSION = "sdk_version"
        private const val KEY_RAW_JSON = "raw_json"

        private val singleton = ContextSingleton { context: Context ->
            ConfigCacheStore(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
        }

        fun instance(context: Context): ConfigCacheStore = singleton.get(context)
    }
}
