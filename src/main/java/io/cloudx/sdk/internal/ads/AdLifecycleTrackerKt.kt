package io.cloudx.sdk.internal.ads

import android.os.Bundle
import io.cloudx.sdk.CloudXLogger

// Reads the creative id from the extras, trying "creative_id" first and then
// the camelCase "creativeId" key.
internal fun Bundle.tryExtractCreativeId(): String? =
	getString("creative_id")?.takeIf { it.isNotBlank() }
		?: getString("creativeId")?.takeIf { it.isNotBlank() }

// Maps the precisionType int to a precision token; unknown values fall back
// to "undefined".
internal fun Bundle.toPrecisionToken(): String =
	when (getInt("precisionType", 0)) {
		// Any other value, including a missing key read as 0, yields "undefined".
		1 -> "estimated"
		2 -> "publisher_defined"
		3 -> "exact"
		else -> "undefined"
	}

// Converts valueMicros to USD. The value is treated as micro-USD; a non-blank
// non-USD currencyCode is logged but not converted.
internal fun Bundle.tryExtractIlrdRevenueUsd(logger: CloudXLogger): Double? {
	// Without the key, getLong would return 0, so absence is reported as null rather than zero
	// revenue.
	if (!containsKey("valueMicros")) return null
	val valueMicros = getLong("valueMicros")
	val currencyCode = getString("currencyCode")
	// The match is case-sensitive here, so "usd" is logged as non-USD.
	if (!currencyCode.isNullOrBlank() && currencyCode != "USD") {
		logger.w("ILRD currency $currencyCode != USD; using raw micros without conversion")
	}
	// For example, 2_500_000 micros gives 2.5.
	return valueMicros / 1_000_000.0
}
