/*
 * Checks UsPrivacyDecoder against hand-built payloads: the two-bit sale and sharing fields at
 * their fixed offsets in the California and national sections, fields that fall past the end of
 * short input, and text that is not Base64URL.
 */
package io.cloudx.sdk.internal.privacy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsPrivacyDecoderTest {

    private val decoder = UsPrivacyDecoder()

    @Test
    fun usCaReadsSaleAtBit12AndSharingAtBit14() {
        val payload = bitsToBase64Url("0".repeat(12) + bits(1, 2) + bits(2, 2))
        assertEquals(GppConsent(saleOptOut = 1, sharingOptOut = 2), decoder.decodeUsCa(payload))
    }

    @Test
    fun usCaFieldsPastTheEndAreNull() {
        // One byte holds neither field.
        assertEquals(GppConsent(), decoder.decodeUsCa(bitsToBase64Url("11111111")))
    }

    @Test
    fun usNationalReadsSaleAtBit18AndSharingAtBit20() {
        val payload = bitsToBase64Url("0".repeat(18) + bits(2, 2) + bits(1, 2) + bits(0, 2))
        assertEquals(GppConsent(saleOptOut = 2, sharingOptOut = 1), decoder.decodeUsNational(payload))
    }

    @Test
    fun usNationalMissingSaleBecomesZeroSoPiiIsKept() {
        // Two zero bytes end before bit 18, so sale is reported as 0 and sharing as null, and a
        // sale value of 0 keeps PII.
        val consent = decoder.decodeUsNational(bitsToBase64Url("0".repeat(16)))
        assertEquals(GppConsent(saleOptOut = 0, sharingOptOut = null), consent)
        assertFalse(consent!!.requiresPiiRemoval())
    }

    @Test
    fun malformedPayloadGivesNull() {
        assertNull(decoder.decodeUsCa("*"))
        assertNull(decoder.decodeUsNational("*"))
    }
}
