package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult

/**
 * Cached init response ("Cached Init Response" feature): the config that the server returned last
 * is kept and served at the next start, while a fresh one is fetched in the background.
 *
 * Caching follows the server: a config is stored only while its
 * [Config.DeviceConfig.cachedInitEnabled] is on, and a cached config is served only if it still
 * has the flag on and was fetched for the same app key and SDK version.
 */
internal class CachedConfigRepository(
    private val store: ConfigCacheStore,
) {
    private val logger = CXLogger.forComponent("CachedConfigRepository")

    /**
     * Returns the cached config for [appKey] and [sdkVersion], or null when there is none, it
     * belongs to another key or version, caching is off, or it no longer parses (the cache is then
     * wiped).
     */
    suspend fun readCachedConfig(appKey: String, sdkVersion: String): Config? {
        val entry = store.read() ?: return null
        // A mismatch returns null but leaves the entry stored; the next live fetch overwrites or
        // clears it.
        if (entry.appKey != appKey || entry.sdkVersion != sdkVersion) {
            logger.d("Cached config belongs to another app key or SDK version; ignoring it")
            return null
        }
        // A config that parses but has caching off gives null without a wipe; copying rawJson back
        // lets applyLiveFetch store the same text again.
        return when (val parsed = jsonToConfig(entry.rawJson)) {
            is CXResult.Success -> parsed.value
                .takeIf { it.deviceConfig.cachedInitEnabled }
                ?.copy(rawJson = entry.rawJson)

            is CXResult.Failure -> {
                logger.w("Cached config no longer parses; wiping cache")
                // Wiping keeps later starts from parsing the same broken text again.
                store.clear()
                null
            }
        }
    }

    /**
     * Stores a config fetched from the network at startup, or wipes the cache when the server has
     * turned caching off.
     */
    fun applyLiveFetch(appKey: String, sdkVersion: String, config: Config) {
        val rawJson = config.rawJson
        // A config without raw JSON cannot be stored, so it wipes the cache exactly as caching
        // turned off does.
        if (config.deviceConfig.cachedInitEnabled && rawJson != null) {
            store.write(ConfigCacheStore.Entry(appKey, sdkVersion, rawJson))
        } else {
            store.clear()
        }
    }

    /**
     * Applies the result of a background refresh. A fetched config replaces the cache and is
     * returned; a failure leaves the cache as it is, except SDK_DISABLED, which wipes it so the
     * next start asks the server again. Nothing is written once [isCancelled] returns true.
     *
     * @return the fetched config, or null when the refresh failed or was cancelled.
     */
    fun applyRefresh(
        appKey: String,
        sdkVersion: String,
        result: CXResult<Config>,
        isCancelled: () -> Boolean,
    ): Config? {
        // Cancellation is checked once, before any write; cancelling after this point does not
        // stop the write.
        if (isCancelled()) return null
        return when (result) {
            is CXResult.Success -> {
                applyLiveFetch(appKey, sdkVersion, result.value)
                result.value
            }

            is CXResult.Failure -> {
                // Other failures, such as network errors, keep the cache so the next start can
                // still serve it.
                if (result.error.code == CloudXErrorCode.SDK_DISABLED) {
                    logger.w("SDK disabled by server; wiping cached config")
                    store.clear()
                } else {
                    logger.w("Config refresh failed, keeping cached config: ${result.error.formattedMessage}")
                }
                null
            }
        }
    }

    fun wipe() {
        store.clear()
    }
}
