/*
 * Holds the opt-out and consent signals decoded from a privacy string and decides from them
 * whether personal data must be stripped.
 */
package io.cloudx.sdk.internal.privacy

data class GppConsent(
    val saleOptOut: Int? = null,
    val sharingOptOut: Int? = null,
    val purpose1: Boolean? = null,
    val purpose2: Boolean? = null,
    val vendorConsent: Boolean? = null,
) {
    fun requiresPiiRemoval(): Boolean {
        if (saleOptOut == 1) return true
        if (sharingOptOut == 1) return true
        if (purpose1 == false) return true
        if (purpose2 == false) return true
        if (vendorConsent == false) return true

        // Reached only with no opt-out or refusal; a consent holding just sharingOptOut = 0 still
        // returns true.
        return purpose1 == null && purpose2 == null && vendorConsent == null && saleOptOut == null
    }
}
