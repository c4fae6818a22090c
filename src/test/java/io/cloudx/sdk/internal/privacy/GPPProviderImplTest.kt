/*
 * Stores a GPP string and a section-id list in a Robolectric SharedPreferences file, builds
 * GPPProviderImpl over them, and checks how sections are split, matched to ids and passed to the
 * TCF and US decoders. Every provider call clears the file first, so tests share no stored values.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GPPProviderImplTest {

    private val prefs: SharedPreferences = RuntimeEnvironment.getApplication()
        .getSharedPreferences("gpp-test", Context.MODE_PRIVATE)

    private fun provider(gpp: String?, sid: String?, vendorId: Int? = null): GPPProviderImpl {
        // commit writes synchronously, so the provider built next sees the values, and a null
        // value removes its key.
        prefs.edit().clear().putString(IABGPP_GppString, gpp).putString(IABGPP_GppSID, sid).commit()
        return GPPProviderImpl(prefs, tcfVendorId = vendorId)
    }

    // Vendor 2 consents, purposes 1 and 2 granted.
    private val tc = tcString(purpose1 = true, purpose2 = true, maxVendorId = 4, rangeEncoding = false,
        vendorSection = "0100")
    /**
     * The US CA payload has sale opt-out 1 at bits 12-13 and sharing 0 at bits 14-15. The US
     * national payload has sale 2 at bits 18-19 and sharing 1 at bits 20-21.
     */
    private val usCa = bitsToBase64Url("0".repeat(12) + bits(1, 2) + bits(0, 2))
    private val usNational = bitsToBase64Url("0".repeat(18) + bits(2, 2) + bits(1, 2) + bits(0, 2))

    @Test
    fun sectionIdsSplitOnUnderscoreAndJunkGivesNull() {
        // A blank-padded id still parses and the non-numeric part is dropped, while a list with no
        // number at all gives null.
        assertEquals(listOf(2, 8), provider("h", "2_ 8_x").gppSid())
        assertNull(provider("h", "x").gppSid())
        assertNull(provider("  ", null).gppString())
    }

    @Test
    fun sectionsFollowTheOrderOfTheSectionIds() {
        // After the header, the first section belongs to id 7, the second to id 2 and the third to
        // id 8. The trailing '.' segment does not stop the last section from decoding.
        val p = provider("HDR~$usNational~$tc~$usCa.GPCSEGMENT", "7_2_8", vendorId = 2)
        assertEquals(GppConsent(saleOptOut = 1, sharingOptOut = 0), p.decodeGpp(GppTarget.US_CA))
        assertEquals(GppConsent(saleOptOut = 2, sharingOptOut = 1), p.decodeGpp(GppTarget.US_NATIONAL))
        assertEquals(GppConsent(purpose1 = true, purpose2 = true, vendorConsent = true), p.decodeGpp(GppTarget.EU_TCF))
    }

    @Test
    fun unlistedOrMissingSectionGivesNull() {
        val p = provider("HDR~$usCa", "8_7")
        // Id 7 is listed but has no section, and id 2 is not listed at all.
        assertNull(p.decodeGpp(GppTarget.US_NATIONAL))
        assertNull(p.decodeGpp(GppTarget.EU_TCF))
    }

    @Test
    fun tcfOnlyHeaderCarriesTheTcStringWithoutSectionIds() {
        val p = provider("$GPP_HEADER_TCF_EU_ONLY~$tc", null, vendorId = 3)
        assertEquals(tc, p.extractTcStringFromGpp())
        // The vendor section sets only vendor 2's bit, so vendor 3 reads false while the purposes
        // still read true.
        assertEquals(GppConsent(purpose1 = true, purpose2 = true, vendorConsent = false), p.decodeGpp(GppTarget.EU_TCF))
        // With no section ids, only the TCF-only header yields a TC string.
        assertNull(provider("OTHER~$tc", null).extractTcStringFromGpp())
    }

    @Test
    fun withoutVendorIdOnlyThePurposesCount() {
        val p = provider(null, null)
        // The segment after '.' is not part of the core string.
        assertEquals(GppConsent(purpose1 = true, purpose2 = true, vendorConsent = null), p.decodeTcString("$tc.YAAAAAAA"))
    }
}
