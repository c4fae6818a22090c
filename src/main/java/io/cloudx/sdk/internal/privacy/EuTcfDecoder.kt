package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.internal.CXLogger

/**
 * Decoder for IAB Transparency and Consent Framework (TCF) strings.
 * Specifically decodes the EU TCF v2 format to extract purpose consent and vendor consent information.
 * Implements the official IAB specification for TCF v2 bit string parsing using bit-level manipulation.
 *
 * @param vendorId The IAB vendor ID to check consent for
 */
internal class EuTcfDecoder(private val vendorId: Int) {
    private val logger = CXLogger.forComponent("EuTcfDecoder")

    companion object {
        // Two adjacent bits are read from here, the second being treated as legitimate interest.
        private const val PURPOSE_CONSENT_OFFSET = 152

        // MaxVendorId is a 16-bit field at bits 213..228, ending just before the encoding type bit
        // at 229.
        private const val MAX_VENDOR_ID_OFFSET = 213
        private const val MAX_VENDOR_ID_LENGTH = 16

        private const val VENDOR_CONSENT_OFFSET = 230

        // Encoding type: 0 = BitField, 1 = Range
        private const val ENCODING_TYPE_OFFSET = 229
    }

    /**
     * Decodes a TCF string and returns the relevant consent information.
     *
     * @param tcString The Base64URL encoded TCF string (without GPP header)
     * @return GppConsent object with extracted consent information, or null if decoding fails
     */
    fun decode(tcString: String): GppConsent? {
        // Any decoding exception, including malformed Base64, is caught so callers get null
        // instead of a crash.
        return try {
            val bits = BitStringUtils.base64UrlToBits(tcString)

            logger.d("Decoded TCF bit string length: ${bits.length} bits")

            val hasPurposeConsent = BitStringUtils.readBit(bits, PURPOSE_CONSENT_OFFSET)
            val hasLegitimateInterest = BitStringUtils.readBit(bits, PURPOSE_CONSENT_OFFSET + 1)
            val hasVendorConsent = parseVendorConsent(bits)

            GppConsent(
                purpose1 = hasPurposeConsent,
                purpose2 = hasLegitimateInterest,
                vendorConsent = hasVendorConsent
            )
        } catch (e: Exception) {
            logger.e("TC string decode failed", e)
            return null
        }
    }

    /**
     * Extracts and checks consent for the target vendor from the TCF bit string.
     * Supports both BitField and Range encoding formats based on the official IAB specification.
     *
     * @param bits The full bit string from the decoded TCF data
     * @return true if the target vendor has consent, false otherwise
     */
    private fun parseVendorConsent(bits: String): Boolean {
        return try {
            // Strings shorter than 230 bits cannot hold the encoding bit or vendor section, so
            // consent is treated as absent.
            if (bits.length < VENDOR_CONSENT_OFFSET) {
                logger.e("TCF string too short (${bits.length} bits), missing vendor consent section")
                return false
            }

            val maxVendorId = BitStringUtils.readInt(bits, MAX_VENDOR_ID_OFFSET, MAX_VENDOR_ID_LENGTH)

            // Vendors above MaxVendorId cannot appear in either encoding, so the section is not
            // parsed.
            if (vendorId > maxVendorId) {
                logger.d("Vendor $vendorId is beyond MaxVendorId ($maxVendorId), no consent")
                return false
            }

            val encodingType = BitStringUtils.readBit(bits, ENCODING_TYPE_OFFSET)

            // A set encoding bit selects Range encoding; a clear one selects BitField.
            if (encodingType) {
                parseVendorConsentRange(bits) // Range encoding
            } else {
                parseVendorConsentBitField(bits) // BitField encoding
            }
        } catch (e: Exception) {
            logger.e("Failed to parse vendor consent", e)
            false
        }
    }

    /**
     * Parses vendor consent using BitField encoding (type 0).
     * In BitField encoding, each bit represents one vendor ID, with bit 0 = vendor ID 1.
     */
    private fun parseVendorConsentBitField(bits: String): Boolean {
        val vendorConsentOffset = VENDOR_CONSENT_OFFSET  // BitField starts after encoding type bit

        // Vendor IDs are 1-based, so vendor 5 sits at bit 230 + 4 = 234.
        if (vendorConsentOffset + (vendorId - 1) >= bits.length) {
            logger.e("BitField too short for vendor $vendorId")
            return false
        }

        // Check consent at the specific vendor bit position (vendor ID 1 = bit 0)
        val vendorBitOffset = vendorConsentOffset + (vendorId - 1)
        return BitStringUtils.readBit(bits, vendorBitOffset)
    }

    /**
     * Parses vendor consent using Range encoding (type 1).
     * Range encoding contains NumEntries followed by entry type bits (0=single, 1=range).
     */
    private fun parseVendorConsentRange(bits: String): Boolean {
        var offset = VENDOR_CONSENT_OFFSET

        // NumEntries is 12 bits, so at most 4095 entries are scanned.
        if (offset + 12 > bits.length) {
            logger.e("Range encoding too short, missing NumEntries")
            return false
        }

        // Each entry is 1 type bit then 16 bits for a single ID or 32 bits for a start/end pair;
        // e.g. a single entry spans 17 bits.
        val numEntries = BitStringUtils.readInt(bits, offset, 12)  // 12 bits for NumEntries
        offset += 12

        // Parse vendor ranges/IDs according to IAB specification
        for (i in 0 until numEntries) {
            // Every entry is bounds-checked before reading, so truncated data returns false rather
            // than reading zeros.
            if (offset + 1 > bits.length) {
                logger.e("Range encoding too short at entry $i")
                return false
            }

            val isRange = BitStringUtils.readBit(bits, offset)
            offset += 1

            if (!isRange) {
                // Single vendor ID (16 bits)
                if (offset + 16 > bits.length) {
                    logger.e("Range encoding too short for single vendor ID")
                    return false
                }
                val vendorIdInEntry = BitStringUtils.readInt(bits, offset, 16)
                offset += 16

                // The first matching entry ends the scan; later entries are not read.
                if (vendorIdInEntry == vendorId) {
                    return true
                }
            } else {
                // Vendor range (start: 16 bits, end: 16 bits)
                if (offset + 32 > bits.length) {
                    logger.e("Range encoding too short for vendor range")
                    return false
                }
                val startVendorId = BitStringUtils.readInt(bits, offset, 16)
                offset += 16
                val endVendorId = BitStringUtils.readInt(bits, offset, 16)
                offset += 16

                // Range bounds are inclusive; if start exceeds end the range is empty and never
                // matches.
                if (vendorId in startVendorId..endVendorId) {
                    return true
                }
            }
        }

        // No entry matched the vendor, so consent is absent.
        return false
    }
}
