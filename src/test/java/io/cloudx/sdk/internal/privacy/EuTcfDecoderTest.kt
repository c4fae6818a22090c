/*
 * Builds TCF v2 core strings bit by bit with the shared helpers and checks what EuTcfDecoder,
 * built with one vendor id, reports. It reports the first two purpose bits and that vendor's
 * consent. The cases cover bit-field and range vendor encodings, ids past MaxVendorId, truncated
 * input and text that is not Base64URL.
 */
package io.cloudx.sdk.internal.privacy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EuTcfDecoderTest {

    /** BitField vendor section: one bit per vendor id 1..[maxVendorId]. */
    private fun bitField(maxVendorId: Int, vararg consented: Int) =
        (1..maxVendorId).joinToString("") { bit(it in consented) }

    /**
     * A range entry is IsARange 0 followed by one 16-bit id, or IsARange 1 followed by a 16-bit
     * start and end; ranges prefixes the entries with a 12-bit NumEntries.
     */
    private fun single(id: Int) = "0" + bits(id, 16)
    private fun range(start: Int, end: Int) = "1" + bits(start, 16) + bits(end, 16)
    private fun ranges(vararg entries: String) = bits(entries.size, 12) + entries.joinToString("")

    @Test
    fun bitFieldGivesTheVendorsOwnBitAndTheTwoPurposeBits() {
        val tc = tcString(purpose1 = true, purpose2 = false, maxVendorId = 8, rangeEncoding = false,
            vendorSection = bitField(8, 5))
        // Vendor 5 is the fifth bit of the section, so only EuTcfDecoder(5) sees consent and its
        // neighbours 4 and 6 do not.
        assertEquals(GppConsent(purpose1 = true, purpose2 = false, vendorConsent = true), EuTcfDecoder(5).decode(tc))
        assertEquals(false, EuTcfDecoder(4).decode(tc)?.vendorConsent)
        assertEquals(false, EuTcfDecoder(6).decode(tc)?.vendorConsent)
    }

    @Test
    fun rangeEncodingMatchesSingleIdsAndInclusiveRanges() {
        val tc = tcString(purpose1 = false, purpose2 = true, maxVendorId = 40, rangeEncoding = true,
            vendorSection = ranges(single(3), range(10, 20), range(30, 25)))
        // Each call decodes the same string for a different vendor id.
        val consent = { vendor: Int -> EuTcfDecoder(vendor).decode(tc)?.vendorConsent }
        assertEquals(true, consent(3))
        assertEquals(true, consent(10))
        assertEquals(true, consent(20))
        // Vendor 21 sits one past the inclusive end of 10..20, and vendor 4 one past the single id
        // 3.
        assertEquals(false, consent(21))
        assertEquals(false, consent(4))
        // start > end is an empty range
        assertEquals(false, consent(27))
        assertEquals(GppConsent(purpose1 = false, purpose2 = true, vendorConsent = true), EuTcfDecoder(15).decode(tc))
    }

    @Test
    fun vendorAboveMaxVendorIdHasNoConsent() {
        // The bits after MaxVendorId are set, but vendor 5 is beyond MaxVendorId 4.
        val tc = tcString(purpose1 = true, purpose2 = true, maxVendorId = 4, rangeEncoding = false,
            vendorSection = "1111" + "1111")
        assertEquals(false, EuTcfDecoder(5).decode(tc)?.vendorConsent)
        assertEquals(true, EuTcfDecoder(4).decode(tc)?.vendorConsent)
    }

    @Test
    fun truncatedRangeSectionHasNoConsent() {
        // Two entries announced, only the first one present.
        val tc = tcString(purpose1 = true, purpose2 = true, maxVendorId = 40, rangeEncoding = true,
            vendorSection = bits(2, 12) + single(3))
        // Vendor 7 would need the missing second entry, while the entry that did arrive still
        // grants vendor 3.
        assertEquals(false, EuTcfDecoder(7).decode(tc)?.vendorConsent)
        assertEquals(true, EuTcfDecoder(3).decode(tc)?.vendorConsent)
    }

    @Test
    fun stringWithoutVendorSectionStillGivesThePurposes() {
        // The string is 152 zeros, both purpose bits set, then padding, 184 bits in all. It ends
        // well before MaxVendorId at bit 213, so vendor consent reads false and the decode does
        // not fail.
        val short = bitsToBase64Url("0".repeat(152) + "11" + "0".repeat(30))
        assertEquals(GppConsent(purpose1 = true, purpose2 = true, vendorConsent = false), EuTcfDecoder(1).decode(short))
    }

    @Test
    fun malformedBase64GivesNull() {
        // The '*' and '!' are outside the Base64URL alphabet, so the decode yields null instead of
        // a consent.
        assertNull(EuTcfDecoder(1).decode("not*base64!"))
    }
}
