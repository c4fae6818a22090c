package io.cloudx.sdk

/**
 * Immutable ad-revenue payload forwarded from the mediated network SDKs.
 *
 * Common fields are typed and nullable; network-specific fields return `null` unknown values.
 *
 * Build via the [CloudXRevenueData.builder].
 */
class CloudXRevenueData private constructor(
    val platform: CloudXRevenuePlatform,
    val revenue: Double,
    val currencyCode: String?,
    val adFormat: String,
    val precision: CloudXRevenuePrecision?,
    val networkName: String?,
    val adUnitId: String?,
    val thirdPartyAdPlacementId: String?,
    val creativeId: String?,
    val networkPlacement: String?,
    val countryCode: String?,
    val userSegment: String?,
) {

    /**
     * Only platform, revenue and adFormat are fixed at construction; every other field starts null
     * and stays null unless its setter is called. Each setter returns this builder, so calls chain
     * in any order and a later call overwrites an earlier one.
     */
    class Builder(
        private val platform: CloudXRevenuePlatform,
        private val revenue: Double,
        private val adFormat: String,
    ) {
        /**
         * Currency and precision have no default; a payload built without them carries null, not a
         * guessed unit or "undefined".
         */
        private var currencyCode: String? = null
        private var precision: CloudXRevenuePrecision? = null

        /**
         * Network-specific fields below are passed through unvalidated; empty strings are kept as
         * given.
         */
        private var networkName: String? = null
        private var adUnitId: String? = null
        private var thirdPartyAdPlacementId: String? = null
        private var creativeId: String? = null
        private var networkPlacement: String? = null
        private var countryCode: String? = null
        private var userSegment: String? = null

        /** ISO-4217 currency code of [revenue]. */
        fun currencyCode(currencyCode: String?) = apply { this.currencyCode = currencyCode }

        /** How the [revenue] value was derived. */
        fun precision(precision: CloudXRevenuePrecision?) = apply { this.precision = precision }

        /** Mediated network/adapter name. */
        fun networkName(networkName: String?) = apply { this.networkName = networkName }

        /** Publisher ad-unit id that generated the impression. */
        fun adUnitId(adUnitId: String?) = apply { this.adUnitId = adUnitId }

        /** Third-party (network) placement id or name; distinct from [networkPlacement]. */
        fun thirdPartyAdPlacementId(thirdPartyAdPlacementId: String?) = apply {
            // Stored as-is with no trimming; it is never reconciled with networkPlacement, and
            // both may be set.
            this.thirdPartyAdPlacementId = thirdPartyAdPlacementId
        }

        /** Creative id reported by the winning network, when available. */
        fun creativeId(creativeId: String?) = apply { this.creativeId = creativeId }

        /** Optional network-level placement information. */
        fun networkPlacement(networkPlacement: String?) = apply { this.networkPlacement = networkPlacement }

        /** Country code (usually ISO-3166 alpha-2) for the country of the impression. */
        fun countryCode(countryCode: String?) = apply { this.countryCode = countryCode }

        /** Optional network-derived user segment (network-specific semantics). */
        fun userSegment(userSegment: String?) = apply { this.userSegment = userSegment }

        /**
         * Builds the immutable [CloudXRevenueData]. A non-finite [revenue] is replaced with 0.0 via
         * [finiteOrZero].
         */
        fun build() = CloudXRevenueData(
            platform = platform,
            revenue = finiteOrZero(revenue),
            currencyCode = currencyCode,
            adFormat = adFormat,
            precision = precision,
            networkName = networkName,
            adUnitId = adUnitId,
            thirdPartyAdPlacementId = thirdPartyAdPlacementId,
            creativeId = creativeId,
            networkPlacement = networkPlacement,
            countryCode = countryCode,
            userSegment = userSegment,
        )

        /**
         * NaN and both infinities become 0.0, so revenue on a built payload is always finite.
         * Negative finite values pass unchanged, e.g. -0.5 stays -0.5.
         */
        private fun finiteOrZero(value: Double) =
            if (value.isFinite()) value else 0.0
    }

    /**
     * The public constructor of Builder and this factory are equivalent; the factory exists as a
     * static entry point for Java callers.
     */
    companion object {
        /** Creates a builder seeded with the mandatory identifying fields. */
        @JvmStatic
        fun builder(
            platform: CloudXRevenuePlatform,
            revenue: Double,
            adFormat: String,
        ): Builder = Builder(platform, revenue, adFormat)
    }
}
