/*
 * Pins down requiresPiiRemoval. An opt-out value of 1, or any purpose or vendor refusal, removes
 * PII. Opt-out values of 2 and granted consents keep it. A consent with no deciding field removes
 * it, and a sharing value alone does not count as deciding.
 */
package io.cloudx.sdk.internal.privacy

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GppConsentTest {

    @Test
    fun anyOptOutOrRefusalRemovesPii() {
        assertTrue(GppConsent(saleOptOut = 1, purpose1 = true, purpose2 = true, vendorConsent = true).requiresPiiRemoval())
        assertTrue(GppConsent(saleOptOut = 2, sharingOptOut = 1).requiresPiiRemoval())
        assertTrue(GppConsent(purpose1 = false, purpose2 = true, vendorConsent = true).requiresPiiRemoval())
        assertTrue(GppConsent(purpose1 = true, purpose2 = false, vendorConsent = true).requiresPiiRemoval())
        assertTrue(GppConsent(purpose1 = true, purpose2 = true, vendorConsent = false).requiresPiiRemoval())
    }

    @Test
    fun grantedSignalsKeepPii() {
        assertFalse(GppConsent(purpose1 = true, purpose2 = true, vendorConsent = true).requiresPiiRemoval())
        // A value of 2 in both opt-out fields reads as not opted out.
        assertFalse(GppConsent(saleOptOut = 2, sharingOptOut = 2).requiresPiiRemoval())
        // Undecided vendor consent does not refuse.
        assertFalse(GppConsent(purpose1 = true, purpose2 = true).requiresPiiRemoval())
    }

    @Test
    fun noSignalsRemovePiiAndSharingAloneDoesNotCountAsASignal() {
        assertTrue(GppConsent().requiresPiiRemoval())
        assertTrue(GppConsent(sharingOptOut = 2).requiresPiiRemoval())
    }
}
