/*
 * Decodes base64url US-CA and US-National GPP section payloads into GppConsent opt-out values.
 * Each payload becomes a bit string, and readOptOut reads two-bit fields from it at fixed section
 * offsets. Any exception is logged and gives null.
 */
package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.internal.CXLogger

class UsPrivacyDecoder {

    private val logger = CXLogger.forComponent("UsPrivacyDecoder")

    fun decodeUsCa(payload: String): GppConsent? {
        return try {
            val bits = BitStringUtils.base64UrlToBits(payload)
            // If the bits are too short, both fields stay null, so requiresPiiRemoval sees only
            // nulls and returns true.
            GppConsent(
                saleOptOut = readOptOut(bits, US_CA_SALE_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH),
                sharingOptOut = readOptOut(bits, US_CA_SHARING_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH),
            )
        } catch (error: Exception) {
            logger.e("US-CA decode failed", error)
            null
        }
    }

    fun decodeUsNational(payload: String): GppConsent? {
        return try {
            val bits = BitStringUtils.base64UrlToBits(payload)
            val saleOptOut = readOptOut(bits, US_NATIONAL_SALE_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)
            val sharingOptOut = readOptOut(bits, US_NATIONAL_SHARING_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)
            val targetedOptOut = readOptOut(bits, US_NATIONAL_TARGETED_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)
            // A missing sale field becomes 0, so the all-null rule in requiresPiiRemoval is not
            // triggered by that gap. Sharing falls back to the field at
            // US_NATIONAL_TARGETED_OPT_OUT_OFFSET.
            GppConsent(
                saleOptOut = saleOptOut ?: 0,
                sharingOptOut = sharingOptOut ?: targetedOptOut,
            )
        } catch (error: Exception) {
            logger.e("US-National decode failed", error)
            null
        }
    }

    private fun readOptOut(bits: String, offset: Int, length: Int): Int? {
        // For example, offset 14 with length 2 needs at least 16 bits; fewer give null instead of
        // an out-of-range exception.
        if (offset + length > bits.length) return null
        // Bits "01" give 1, which is the only value requiresPiiRemoval treats as an opt-out; "10"
        // gives 2.
        return bits.substring(offset, offset + length).toIntOrNull(radix = 2)
    }

    companion object {
        private const val US_PRIVACY_OPT_OUT_LENGTH = 2
        private const val US_CA_SALE_OPT_OUT_LENGTH = 2
        private const val US_CA_SHARING_OPT_OUT_LENGTH = 2
        private const val US_CA_SALE_OPT_OUT_OFFSET = 12
        private const val US_CA_SHARING_OPT_OUT_OFFSET = 14
        private const val US_NATIONAL_SALE_OPT_OUT_OFFSET = 18
        private const val US_NATIONAL_SHARING_OPT_OUT_OFFSET = 20
        private const val US_NATIONAL_TARGETED_OPT_OUT_OFFSET = 22
    }
}
