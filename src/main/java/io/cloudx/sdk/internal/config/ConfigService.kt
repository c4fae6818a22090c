/*
 * Supplies the SDK config by returning a cached copy when one exists, or else by fetching from the
 * network with a 26-second cap. A cache hit marks a refresh as pending. A later
 * startBackgroundRefresh call then fetches on refreshScope and passes the result to the cache
 * repository. A fetch made on a cache miss is stored right away. Both the miss path and a refresh
 * sync the trusted clock from the server time. The cancelled flag, set by cancel and wipeCache,
 * stops new refreshes and is handed to the repository.
 */
package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.state.SessionIdProvider
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Resolves the SDK config from the cache or the network and refreshes the cache in the background.
 */
internal class ConfigService(
    private val appContext: Context,
    private val appKey: String,
    private val pluginVersion: String?,
    private val privacyService: PrivacyService,
    private val trustedClock: TrustedClock,
    private val cacheRepository: CachedConfigRepository,
    private val refreshScope: CoroutineScope = ThreadUtils.createIOScope("ConfigService"),
    private val configApi: ConfigApi = ConfigApi(appContext),
    private val sdkVersion: String = "4.7.0",
) {
    private val logger = CXLogger.forComponent("ConfigService")

    /**
     * Once set, this stays true, since nothing shown here clears it, so no later background
     * refresh will launch.
     */
    @Volatile private var cancelled = false
    /**
     * Set only when resolveConfig is served from the cache, and consumed by
     * startBackgroundRefresh.
     */
    @Volatile private var pendingRefreshAfterCachedStartup = false

    suspend fun resolveConfig(): CXResult<Config> = loadAndCacheConfigWithFallback()

    /**
     * Cancels first, so a refresh in flight is stopped or sees cancelled before it can write to
     * the cache being wiped.
     */
    fun wipeCache() {
        cancel()
        cacheRepository.wipe()
    }

    /** Cancels pending background refresh work. */
    fun cancel() {
        cancelled = true
        refreshScope.coroutineContext.cancelChildren()
    }

    fun startBackgroundRefresh() {
        // Call after resolveConfig; if it is called before, or after a network-served resolve, it
        // does nothing.
        if (!pendingRefreshAfterCachedStartup || cancelled) return

        // Clearing the flag before launching means a second call cannot start a duplicate refresh.
        pendingRefreshAfterCachedStartup = false
        refreshScope.launch { refreshConfigCache() }
    }

    private suspend fun loadAndCacheConfigWithFallback(): CXResult<Config> {
        val initUrl = resolveInitUrl()
        val cachedConfig = cacheRepository.readCachedConfig(appKey, sdkVersion)

        if (cachedConfig != null) {
            logger.i("Cached init: building context from cached config; cache refresh scheduled after init")
            // Serving stale data now is accepted because startBackgroundRefresh will fetch a newer
            // copy later.
            pendingRefreshAfterCachedStartup = true
            return cachedConfig.toSuccess()
        }

        // On failure nothing is cached and the clock is not synced, so the caller gets only the
        // error.
        val result = fetchFreshConfigBounded(initUrl)
        if (result is CXResult.Failure) {
            val error = result.error
            if (error.code == CloudXErrorCode.SDK_DISABLED) {
                logger.w("SDK disabled by server via traffic control (0%). No ads this session.")
            }
            return error.toFailure()
        }

        val config = result.requireSuccess()
        cacheRepository.applyLiveFetch(appKey, sdkVersion, config)
        syncTrustedClock(config)
        return config.toSuccess()
    }

    private suspend fun refreshConfigCache() {
        withIOContext {
            // If cancel() ran during the fetch, ensureActive throws here, so the repository is
            // never touched.
            val result = fetchFreshConfigBounded(resolveInitUrl())
            ensureActive()
            // The lambda re-reads the volatile flag, so the repository sees a cancellation that
            // happens after this line.
            val config = cacheRepository.applyRefresh(appKey, sdkVersion, result) { cancelled }
            if (config != null) {
                syncTrustedClock(config)
            }
        }
    }

    /** Caps the config fetch at 26 seconds and reports a timeout as a failure. */
    private suspend fun fetchFreshConfigBounded(url: String): CXResult<Config> =
        try {
            // If the fetch passes 26000 ms, the timeout exception is turned into a NETWORK_TIMEOUT
            // result here. It does not escape as cancellation to the caller.
            withTimeout(26_000L) {
                fetchFreshConfig(url)
            }
        } catch (error: TimeoutCancellationException) {
            logger.w("Config fetch exceeded 26000ms; failing fast")
            CloudXErrorCode.NETWORK_TIMEOUT.toFailure(error.message, error)
        }

    private fun resolveInitUrl(): String = CXDebugConfig.initServer.url

    private suspend fun fetchFreshConfig(url: String): CXResult<Config> =
        configApi.fetchConfig(
            appKey = appKey,
            configRequest = createConfigRequest(
                context = appContext,
                sessionId = SessionIdProvider.newSessionId(),
                forceTestMode = CXDebugConfig.forceTestMode,
                pluginVersion = pluginVersion,
                privacyService = privacyService,
            ),
            url = url,
        )

    /**
     * Syncs the trusted clock with the server time from the config, if present.
     */
    private fun syncTrustedClock(config: Config) =
        if (config.serverTimeMs != null) trustedClock.sync(config.serverTimeMs)
        else logger.w("TrustedClock not synced: init response missing serverTimeMs")

    /**
     * create wires in the default scope, API and a repository backed by the app-wide cache store.
     */
    companion object {
        /**
         * Factory that builds the service with its default dependencies.
         */
        fun create(
            appContext: Context,
            appKey: String,
            pluginVersion: String?,
            privacyService: PrivacyService,
            trustedClock: TrustedClock,
        ): ConfigService = ConfigService(
            appContext = appContext,
            appKey = appKey,
            pluginVersion = pluginVersion,
            privacyService = privacyService,
            trustedClock = trustedClock,
            cacheRepository = CachedConfigRepository(ConfigCacheStore.instance(appContext)),
        )
    }
}
