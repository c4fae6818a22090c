package io.cloudx.sdk.internal.privacy

import java.util.Base64

/** [value] as a big-endian bit string of [width] bits. */
internal fun bits(value: Int, width: Int): String = Integer.toBinaryString(value).padStart(width, '0')

internal fun bit(set: Boolean): String = if (set) "1" else "0"

/** Packs a bit string (zero-padded to whole bytes) into unpadded Base64URL, as IAB strings are sent. */
internal fun bitsToBase64Url(bitString: String): String {
    // Rounds up to whole bytes: a 12-bit string becomes 16 bits, 183 becomes 184.
    val padded = bitString.padEnd((bitString.length + 7) / 8 * 8, '0')
    // Each 8-character slice is parsed in base 2. toByte wraps 128..255 into negative bytes but
    // keeps the bit pattern.
    val bytes = ByteArray(padded.length / 8) { padded.substring(it * 8, it * 8 + 8).toInt(2).toByte() }
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

/**
 * A TCF v2 core string: PurposesConsent starts at bit 152, MaxVendorId at 213 (16 bits), the
 * IsRangeEncoding bit at 229 and the vendor section at 230.
 */
internal fun tcString(
    purpose1: Boolean,
    purpose2: Boolean,
    maxVendorId: Int,
    rangeEncoding: Boolean,
    vendorSection: String,
): String = bitsToBase64Url(
    "0".repeat(152) + bit(purpose1) + bit(purpose2) + "0".repeat(213 - 154) +
        bits(maxVendorId, 16) + bit(rangeEncoding) + vendorSection
)
