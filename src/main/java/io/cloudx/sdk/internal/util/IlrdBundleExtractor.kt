package io.cloudx.sdk.internal.util

import android.os.Bundle
import io.cloudx.sdk.CloudXLogger

/**
 * Reads `valueMicros` (as Long) and `currencyCode` from a paid-event [Bundle] and
 * returns the revenue in units (micros / 1,000,000). Returns null when `valueMicros`
 * is absent. Non-USD currencies are only logged; the raw micros are used without conversion.
 */
internal fun Bundle.tryExtractIlrdRevenueUsd(logger: CloudXLogger): Double? {
    // This check tells an absent key apart from a stored 0, since getLong returns 0 either way.
    if (!containsKey("valueMicros")) return null
    val valueMicros = getLong("valueMicros")
    val currency = getString("currencyCode")
    // A missing or blank currency is treated as USD and nothing is logged.
    if (!currency.isNullOrBlank() && currency != "USD") {
        logger.w("ILRD currency $currency != USD; using raw micros without conversion")
    }
    // For example, 2,500,000 micros gives 2.5.
    return valueMicros / 1_000_000.0
}
