package io.cloudx.adapter.googlewaterfall

import android.os.Bundle

import com.google.android.gms.ads.AdValue

import io.cloudx.adapter.googlecommon.ILRD_FALLBACK_GRACE_MS
import io.cloudx.adapter.googlecommon.ImpressionLatch
import io.cloudx.adapter.googlecommon.PreloaderRegistry
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Shared state machine for Google AdMob fullscreen adapters. Pull-model: [load] reads from the
 * [PreloaderRegistry] via [PreloaderHolder]; [pollForShow] drains the buffer at show-time;
 * the ILRD latch + grace schedules and emits the impression exactly once.
 *
 * Generic over the Google ad type so the same helper can back different fullscreen formats.
 */
class FullscreenServeHelper<T : Any>(
    private val adm: String,
    private val serverExtras: Bundle,
    private val logger: CloudXLogger,
    private val pollAd: (adUnitId: String) -> T?,
    private val emit: FullscreenEmit,
    // Grace period before a fallback impression is emitted when OnPaidEvent has not fired.
    private val fallbackGraceMs: Long = ILRD_FALLBACK_GRACE_MS,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
) {
    /** The polled ad, held between [pollForShow] and post-show cleanup. Null = never / released. */
    var ad: T? = null
        private set

    private var adUnitId: String? = null
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    private val impressionLatch = ImpressionLatch(scope, fallbackGraceMs)

    /**
     * Close the load phase: validates the ad-unit from the server extras and checks the
     * registry for a buffered ad, then emits loaded or an error.
     */
    fun load() {
        val extractedAdUnitId = getAdUnitId(serverExtras)
        when {
            extractedAdUnitId.isNullOrBlank() ->
                emit.onError(
                    toCloudXError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, "Google Ads ad_unit_id is null or empty")
                )

            // The bid's adm must equal the server ad_unit_id; on a mismatch the load fails rather
            // than serving an ad from a different unit.
            adm != extractedAdUnitId -> {
                logger.w("Fullscreen.load adm/serverExtras mismatch: adm=$adm ad_unit_id=$extractedAdUnitId")
                emit.onError(
                    toCloudXError(
                        CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS,
                        "Bid adm $adm does not match server ad_unit_id $extractedAdUnitId"
                    )
                )
            }

            else -> {
                val registry = PreloaderHolder.get()
                when {
                    registry == null -> {
                        logger.w("Fullscreen.load called but no PreloaderRegistry running")
                        emit.onError(
                            toCloudXError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED, "PreloaderRegistry not running")
                        )
                    }

                    !registry.hasAdUnit(extractedAdUnitId) -> {
                        logger.w("Fullscreen.load unknown ad_unit_id=$extractedAdUnitId (not provisioned)")
                        emit.onError(
                            toCloudXError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, "ad_unit_id $extractedAdUnitId not provisioned for preloading")
                        )
                    }

                    // A provisioned unit with an empty buffer is reported as no fill, not as a
                    // configuration error.
                    !registry.isAdAvailable(extractedAdUnitId) -> {
                        logger.d("Fullscreen preload buffer empty for $extractedAdUnitId")
                        emit.onError(
                            toCloudXError(CloudXErrorCode.ADAPTER_NO_FILL, "No preloaded ad for $extractedAdUnitId")
                        )
                    }

                    else -> {
                        logger.d("Fullscreen preloaded ad available for $extractedAdUnitId")
                        // The ad unit is bound only on the success path, so a failed load leaves
                        // pollForShow returning null.
                        adUnitId = extractedAdUnitId
                        emit.onLoaded()
                    }
                }
            }
        }
    }

    /**
     * Called at show-time to read a buffered ad.
     * Returns null if no ad is currently ready.
     * Memoized: subsequent calls return the same [ad] until [releaseSpentAd] or [destroy].
     */
    fun pollForShow(): T? {
        // Returning the held ad first keeps repeated show attempts on the same instance instead of
        // pulling a second ad out of the buffer.
        ad?.let { return it }
        // With no ad unit bound, either load never succeeded or the ad was released, so there is
        // nothing to poll.
        val extractedAdUnitId = adUnitId ?: return null
        val ready = pollAd(extractedAdUnitId)
        if (ready == null) {
            logger.w("Fullscreen poll returned no ad for $extractedAdUnitId")
            return null
        }
        this.ad = ready
        return ready
    }

    /** Mediation-readiness probe. True if an ad is held or buffered for the bound ad-unit, false otherwise. */
    fun isAdReady(): Boolean = ad != null || (
        adUnitId?.let { PreloaderHolder.get()?.isAdAvailable(it) == true } ?: false
    )

    /** Schedule the ILRD-did-not-fire fallback. Called from `onAdImpression`. */
    fun scheduleFallbackImpression() {
        impressionLatch.scheduleFallback {
            logger.w(
                "ILRD OnPaidEvent did not fire within ${fallbackGraceMs}ms; " +
                    "emitting fallback impression. Verify ILRD is enabled on the AdMob account."
            )
            // The fallback carries empty extras because no revenue value is known.
            emit.onImpression(Bundle.EMPTY)
        }
    }

    /** Fire the canonical OnPaidEvent impression, winning the ILRD latch. */
    fun onImpressionPaid(adValue: AdValue) {
        // Only the first winner of the latch reports, so a paid event that arrives after the
        // fallback has already fired emits nothing more.
        if (impressionLatch.win()) {
            // Cancelling the pending fallback stops a second, revenue-less impression from
            // following this one.
            impressionLatch.cancel()
            val extras = Bundle().apply {
                putLong("valueMicros", adValue.valueMicros)
                putString("currencyCode", adValue.currencyCode)
                putInt("precisionType", adValue.precisionType)
                // The reported ad unit is the bid adm, which load has already required to equal
                // the server ad_unit_id.
                putString("adUnitId", adm)
            }
            emit.onImpression(extras)
        }
    }

    /**
     * Release the Google ad reference, optionally cancelling the pending fallback impression.
     * Also resets [adUnitId] so the next `pollForShow()` returns null until a new [load].
     */
    fun releaseSpentAd(cancelFallback: Boolean) {
        // Callers pass false to let an already scheduled fallback still fire after the ad
        // reference is dropped.
        if (cancelFallback) impressionLatch.cancel()
        ad = null
        // Clearing the unit means a later show needs a fresh load and cannot poll the buffer
        // again.
        adUnitId = null
    }

    fun destroy() {
        impressionLatch.cancel()
        ad = null
        adUnitId = null
        // The scope is cancelled last, after the latch, so any pending fallback job is already
        // stopped; the helper cannot be reused after this.
        scope.cancel()
    }

    /** Test-only seam. Sets a poll result so unit tests can drive the show→callback path on JVM. */
    internal fun setAdForTest(value: T) {
        ad = value
        // Binding the unit to adm mirrors what a successful load would store.
        adUnitId = adm
    }
}
