package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * [GPPProvider] reading the GPP string and section ids from the app's IAB shared preferences on
 * every call, and decoding the EU TCF, US-CA and US-National sections.
 *
 * A GPP string is `header~section~section...`; the sections follow the order of the ids in
 * [IABGPP_GppSID] (for example `"2_8"`).
 *
 * @param tcfVendorId IAB Global Vendor List id whose consent [decodeTcString] checks; null leaves
 *   the vendor consent undecided, so only the purpose consents count.
 */
internal class GPPProviderImpl(
    private val prefs: SharedPreferences,
    private val tcfVendorId: Int? = null,
    private val usPrivacyDecoder: UsPrivacyDecoder = UsPrivacyDecoder(),
) : GPPProvider {

    /**
     * Blank counts as absent, so callers see either null or a non-blank string.
     */
    override fun gppString(): String? =
        prefs.getString(IABGPP_GppString, null)?.takeIf { it.isNotBlank() }

    /** Section ids from the underscore-separated [IABGPP_GppSID] value; null when none. */
    override fun gppSid(): List<Int>? =
        prefs.getString(IABGPP_GppSID, null)
            ?.split('_')
            ?.mapNotNull { it.trim().toIntOrNull() }
            ?.takeIf { it.isNotEmpty() }

    /**
     * The EU TCF section of the GPP string: found through the section ids, or, for a
     * [GPP_HEADER_TCF_EU_ONLY] string, the part after the header.
     */
    override fun extractTcStringFromGpp(): String? {
        // The section found through the ids wins; the header check applies only when the ids are
        // missing or lack EU TCF.
        sectionFor(GPP_SID_EU_TCF)?.let { return it }
        val gpp = gppString() ?: return null
        return gpp.takeIf { it.startsWith("$GPP_HEADER_TCF_EU_ONLY~") }
            ?.substringAfter('~')
            ?.takeIf { it.isNotBlank() }
    }

    /** Decodes the core segment (before any '.') of a TC string for [tcfVendorId]. */
    override fun decodeTcString(tcString: String): GppConsent? {
        // Segments after the first '.' are dropped, so only the core consent data is decoded.
        val core = tcString.substringBefore('.')
        val vendorId = tcfVendorId
            // An id above any MaxVendorId makes the decoder skip the vendor section.
            ?: return EuTcfDecoder(NO_VENDOR_ID).decode(core)?.copy(vendorConsent = null)
        return EuTcfDecoder(vendorId).decode(core)
    }

    override fun decodeGpp(target: GppTarget): GppConsent? = when (target) {
        GppTarget.EU_TCF -> extractTcStringFromGpp()?.let(::decodeTcString)
        // Sub-sections (e.g. GPC) follow a '.', only the core segment is decoded.
        GppTarget.US_CA -> sectionFor(GPP_SID_US_CA)
            ?.let { usPrivacyDecoder.decodeUsCa(it.substringBefore('.')) }
        GppTarget.US_NATIONAL -> sectionFor(GPP_SID_US_NATIONAL)
            ?.let { usPrivacyDecoder.decodeUsNational(it.substringBefore('.')) }
    }

    /** The GPP section for [sid], or null when the id is not listed or its section is missing. */
    private fun sectionFor(sid: Int): String? {
        // Uses the position of the id in the list, not the id itself: ids "2_7" and string "H~a~b"
        // put section 7 at position 1, which is "b".
        val index = gppSid()?.indexOf(sid)?.takeIf { it >= 0 } ?: return null
        // The ids and the string are read from preferences separately on each call.
        val sections = gppString()?.split('~') ?: return null
        // Index 0 is the header, so section n sits at n + 1.
        return sections.getOrNull(index + 1)?.takeIf { it.isNotBlank() }
    }

    companion object {
        /** MaxVendorId is a 16-bit field, so no TC string lists this id. */
        private const val NO_VENDOR_ID = 0x10000

        /**
         * No vendor id is passed, so decoded consents never include vendor consent.
         */
        fun create(context: Context): GPPProviderImpl =
            GPPProviderImpl(context.createIabSharedPreferences())
    }
}
