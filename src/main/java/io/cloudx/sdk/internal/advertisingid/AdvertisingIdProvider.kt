package io.cloudx.sdk.internal.advertisingid

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Retrieves the Android Advertising ID (GAID) in an async-safe, cached manner.
 *
 * Provides suspending APIs to fetch the ID with an in-memory and persisted cache, and a fire-and-forget
 * operation to warm up the cache in the background. Returns an anonymous ID in unavailable scenarios.
 */
internal class AdvertisingIdProvider(
    private val context: Context,
    private val store: DeviceIdStore = DeviceIdStore.instance(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("AdvertisingIdProvider"),
) {
    private val logger: CloudXLogger = CXLogger.forComponent("AdvertisingIdProvider")
    private val lock = Any()

    @Volatile
    private var cached: AdvertisingIdData? = null

    @Volatile
    private var inFlight: Deferred<AdvertisingIdData>? = null

    /**
     * Gets the advertising ID with fast cache-first behavior.
     *
     * Returns cached/persisted data immediately if available, warming up in background.
     * Only triggers a fresh fetch if no cached data exists.
     */
    suspend fun getAdvertisingId(): AdvertisingIdData {
        // Fast path: return cached immediately
        cached?.let { return it }

        // Check persistence
        val persisted = withIOContext { persistedOrNull() }
        // Rechecked after the suspending read because a background fetch may have filled the cache
        // meanwhile; fresh data wins over persisted.
        cached?.let { return it }
        if (persisted != null) {
            // Warm up in background while returning cached
            cached = persisted
            // The persisted value may be stale, so a fresh fetch runs in the background while the
            // caller gets the stored one now.
            warmUp()
            return persisted
        }

        // Only wait for a fresh fetch if truly no cached data
        return refreshAndJoin()
    }

    fun warmUp() {
        scope.launch {
            refreshAndJoin()
        }
    }

    private suspend fun refreshAndJoin(): AdvertisingIdData {
        val d = synchronized(lock) {
            // Reuses a still-active fetch so concurrent callers share one request; a completed or
            // cancelled one is replaced by a new fetch.
            inFlight?.takeIf { it.isActive } ?: run {
                val created = scope.async { fetchAndStore() }
                inFlight = created
                // Clears the slot only if it still holds this fetch, so a newer fetch started
                // after completion is not wiped out.
                created.invokeOnCompletion {
                    synchronized(lock) {
                        if (inFlight === created) inFlight = null
                    }
                }
                created
            }
        }
        return d.await()
    }

    private suspend fun fetchAndStore(): AdvertisingIdData = withIOContext {
        val info: AdvertisingIdClient.Info? = try {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            logger.w("Failed to get advertising ID", e)
            null
        }

        // With no info, tracking is treated as limited. When limited, the real ID is replaced by
        // the anonymous one even if present.
        val isLat = info?.isLimitAdTrackingEnabled ?: true
        val id = info?.id
            ?.takeUnless { info.isLimitAdTrackingEnabled }
            ?: ANONYMOUS_ADVERTISING_ID

        val data = AdvertisingIdData(advertisingId = id, isLimitAdTrackingEnabled = isLat)
        // Set before persisting, so readers see the new value even if a store write later fails.
        cached = data

        // Store IFA and LAT status
        store.putString(KEY_ADVERTISING_ID, data.advertisingId)
        store.putBoolean(KEY_LIMIT_AD_TRACKING, data.isLimitAdTrackingEnabled)

        logger.i("Device IFA for test whitelisting: ${data.advertisingId} (LAT: ${data.isLimitAdTrackingEnabled})")

        data
    }

    private fun persistedOrNull(): AdvertisingIdData? {
        val id = store.getString(KEY_ADVERTISING_ID) ?: return null
        // A missing flag defaults to limited, the conservative reading.
        val isLat = store.getBoolean(KEY_LIMIT_AD_TRACKING, true)
        return AdvertisingIdData(id, isLat)
    }

    companion object {
        private const val KEY_ADVERTISING_ID = "advertising_id"
        private const val KEY_LIMIT_AD_TRACKING = "limit_ad_tracking"
        /**
         * Returned whenever the ID is unavailable or tracking is limited; it is persisted like a
         * real ID.
         */
        const val ANONYMOUS_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000"

        private val singleton =
            ContextSingleton { context ->
                AdvertisingIdProvider(context)
            }

        /** Gets the singleton instance of [AdvertisingIdProvider] */
        fun instance(context: Context): AdvertisingIdProvider = singleton.get(context)
    }
}
