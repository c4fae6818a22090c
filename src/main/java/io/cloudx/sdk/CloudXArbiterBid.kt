/*
 * Builds the client-supplied bids that arbiter platforms use in an auction, through static
 * factories that clean their inputs before they construct a platform-specific subtype. Non-manual
 * prices go through finiteOrZero, manual AdMob and GAM prices go through validatedManualPrice, and
 * every factory except cloudX passes its extras through sanitizedExtras. The cloudX factory
 * instead copies fields and payload strings from an already loaded ad.
 */
package io.cloudx.sdk

import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.CXLogger

import java.util.UUID

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Client-contributed auction input for arbiter platforms.
 */
abstract class CloudXArbiterBid(
    val id: String = UUID.randomUUID().toString(),
    val platform: CloudXArbiterPlatform,
    val platformName: String = platform.name,
    val extras: Map<String, String>,
) {
    companion object {
        /**
         * These are the fallbacks used when the caller omits the network name or passes a blank
         * one.
         */
        private const val DEFAULT_ADMOB_NETWORK_NAME = "admob"
        private const val DEFAULT_GAM_NETWORK_NAME = "gam"

        @JvmStatic
        fun cloudX(ad: CloudXAd): CloudXArbiterBid {
            // The auction and bid payloads become an empty string when absent from adValues, while
            // the two arbiter payloads stay null.
            return CXArbiterBid(
                ad.adUnitId,
                ad.networkName,
                ad.networkPlacement,
                ad.revenue,
                ad.adValues["auction_payload"] as String? ?: "",
                ad.adValues["bid_payload"] as String? ?: "",
                ad.adValues["arbiter_auction_payload"] as String?,
                ad.adValues["arbiter_bid_payload"] as String?,
            )
        }

        /**
         * Non-finite revenue such as NaN or infinity becomes 0.0. The precision string passes
         * through unchanged.
         */
        @JvmStatic
        @JvmOverloads
        fun levelPlay(
            networkName: String,
            revenue: Double,
            precision: String,
            extras: Map<String, String> = emptyMap(),
        ): CloudXArbiterBid = LevelPlayBid(
            networkName,
            revenue.finiteOrZero(),
            precision,
            extras.sanitizedExtras(),
        )

        /**
         * A null or blank partner name such as " " is stored as null.
         */
        @JvmStatic
        @JvmOverloads
        fun pubmatic(
            price: Double,
            partnerName: String? = null,
            extras: Map<String, String> = emptyMap(),
        ): CloudXArbiterBid = PubMaticBid(
            price.finiteOrZero(),
            partnerName?.takeIf { it.isNotBlank() },
            extras.sanitizedExtras(),
        )

        /**
         * The platform name and precision are kept as given, and only the revenue is forced
         * finite.
         */
        @JvmStatic
        @JvmOverloads
        fun custom(
            platformName: String,
            networkName: String,
            revenuePerImpressionUSD: Double,
            precision: CloudXArbiterPrecision,
            extras: Map<String, String> = emptyMap(),
        ): CloudXArbiterBid = CustomBid(
            platformName,
            networkName,
            revenuePerImpressionUSD.finiteOrZero(),
            precision,
            extras.sanitizedExtras(),
        )

        /**
         * A blank network name falls back to "admob". A manual price of 2.5 is kept, while -1.0 or
         * NaN is logged and dropped to null.
         */
        @JvmStatic
        @JvmOverloads
        fun adMob(
            adUnitId: String,
            networkName: String = DEFAULT_ADMOB_NETWORK_NAME,
            manualRevenuePerImpressionUSD: Double? = null,
            extras: Map<String, String> = emptyMap(),
        ): CloudXArbiterBid = AdMobBid(
            adUnitId,
            networkName.ifBlank { DEFAULT_ADMOB_NETWORK_NAME },
            manualRevenuePerImpressionUSD.validatedManualPrice(
                factory = "adMob",
                adUnitId = adUnitId,
            ),
            extras.sanitizedExtras(),
        )

        /**
         * Mirrors adMob, but with "gam" as the fallback network name and log prefix.
         */
        @JvmStatic
        @JvmOverloads
        fun gam(
            adUnitId: String,
            networkName: String = DEFAULT_GAM_NETWORK_NAME,
            manualRevenuePerImpressionUSD: Double? = null,
            extras: Map<String, String> = emptyMap(),
        ): CloudXArbiterBid = GamBid(
            adUnitId,
            networkName.ifBlank { DEFAULT_GAM_NETWORK_NAME },
            manualRevenuePerImpressionUSD.validatedManualPrice(
                factory = "gam",
                adUnitId = adUnitId,
            ),
            extras.sanitizedExtras(),
        )
    }
}

/**
 * The blank-ad-unit check runs first, so with a blank adUnitId even a valid price such as 1.0 is
 * dropped. A null price with a valid unit returns null without logging.
 */
private fun Double?.validatedManualPrice(
    factory: String,
    adUnitId: String,
): Double? = when {
    adUnitId.isBlank() -> {
        CXLogger.w(
            "CloudXArbiterBid",
            "$factory adUnitId is blank, dropping any manual price; this bid cannot be priced locally or validated by the server"
        )
        null
    }
    // Zero is accepted, and NaN and infinities fail here and fall through to the warning branch.
    this?.isFinite() == true && this >= 0.0 -> this
    this != null -> {
        CXLogger.w(
            "CloudXArbiterBid",
            "$factory manualRevenuePerImpressionUSD must be finite and non-negative, ignoring $this"
        )
        null
    }
    else -> null
}

/**
 * Keys are only checked for blankness, not trimmed: "a" maps to "" is kept, while " " maps to "x"
 * is dropped.
 */
private fun Map<String, String>.sanitizedExtras(): Map<String, String> =
    entries.mapNotNull { (key: String?, value: String?) ->
        // Java callers can pass null keys or values; those entries are dropped.
        if (key == null || value == null) null
        else key.takeIf { it.isNotBlank() }?.let { it to value }
    }.toMap()

/**
 * NaN and both infinities become 0.0. Finite negatives stay unchanged, so -3.0 stays -3.0.
 */
private fun Double.finiteOrZero(): Double = if (isFinite()) this else 0.0
