package io.cloudx.sdk.internal.realizedprice

import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.CloudXRevenuePlatform
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Filters CloudX ad revenue callbacks down to USD CPM values and stores them in [store].
 *
 * Only GAM/AdMob rows whose currency is USD or absent are accepted; writes happen on [scope].
 */
internal class RealizedPriceFeed(
    private val store: RealizedPriceStore,
    private val scope: CoroutineScope = ThreadUtils.createIOScope(TAG),
) {
    private val logger = CXLogger.forComponent(TAG)

    /**
     * Inspects [data]; records a USD CPM observation when it is a GAM/AdMob row with an absent
     * or USD currency. Returns `true` if a realized price was recorded, `false` otherwise
     * (rejected source, missing ad unit, zero/negative/NaN/infinite revenue, or a non-USD currency).
     *
     * Keyed by [CloudXRevenueData.adUnitId].
     */
    fun accept(data: CloudXRevenueData): Boolean {
        // Only AdMob/GAM rows are accepted.
        val isGamSource = data.platform == CloudXRevenuePlatform.ADMOB ||
            data.platform == CloudXRevenuePlatform.GAM
        if (!isGamSource) {
            return false
        }

        // Null, empty and whitespace-only ad unit ids are all rejected, so nothing is ever stored
        // under a blank key.
        val adUnitId = data.adUnitId?.takeIf { it.isNotBlank() } ?: return false
        // The stored value is treated as USD, so only USD (or absent) currencies are accepted.
        val currency = data.currencyCode?.takeIf { it.isNotBlank() }
        // A blank currency counts as absent and is accepted as USD; the comparison ignores case,
        // so "usd" passes.
        if (currency != null && !currency.equals("USD", ignoreCase = true)) {
            return false
        }
        val cpm = data.revenue
        // NaN fails isFinite, so one check rejects NaN, both infinities, zero and negative revenue
        // before scaling.
        if (!cpm.isFinite() || cpm <= 0.0) return false

        // Example: revenue 0.0025 per impression becomes a stored CPM of 2.5; the precision enum
        // is stored by name, or null when unreported.
        store(adUnitId, cpm * IMPRESSIONS_PER_CPM, data.precision?.name)
        return true
    }

    /**
     * Records an already-normalized USD [cpm] observation for [adUnitId], bypassing the
     * revenue callback filters.
     */
    fun storeRealized(adUnitId: String, cpm: Double, precision: String?) {
        // No validation here, so the caller must pass a CPM that is already scaled; the store
        // itself still drops blank ids and non-positive or non-finite values.
        store(adUnitId, cpm, precision)
    }

    private fun store(adUnitId: String, cpm: Double, precision: String?) {
        // The write is fire-and-forget: accept returns true before the store call runs, and a
        // failed write is only logged.
        scope.launch {
            try {
                store.store(adUnitId, cpm, precision)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.w("Failed to store realized price", e)
            }
        }
    }

    private companion object {
        const val TAG = "RealizedPriceFeed"
        // Revenue is reported per impression; CPM is per 1,000 impressions.
        const val IMPRESSIONS_PER_CPM = 1_000.0
    }
}
