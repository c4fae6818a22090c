package io.cloudx.sdk.internal.privacy

import android.content.Context

/**
 * TCF and US Privacy calls are delegated directly, while GPP methods forward to gppProvider, which
 * also stays exposed as a property.
 */
class PrivacyService(
    context: Context,
    tcfProvider: TCFProvider = TCFProvider.instance(context),
    usPrivacyProvider: USPrivacyProvider = USPrivacyProvider.instance(context),
    val gppProvider: GPPProvider = GPPProvider.instance(context),
) : TCFProvider by tcfProvider,
    USPrivacyProvider by usPrivacyProvider,
    GPPProvider {

    /**
     * Returns the GPP string to expose downstream.
     *
     * Prefers the provider's GPP value when available, and falls back to a GPP-compatible
     * wrapper built from the current TCF string.
     */
    fun resolveGppString(): String? = gppString() ?: tcString()?.takeIf { it.isNotBlank() }?.let { "DBABMA~$it" }

    /**
     * Returns the GPP SID list to expose downstream.
     *
     * Prefers the provider's SID list when available, and falls back to TCF SID 2 when only
     * a TCF string is present.
     */
    fun resolveGppSid(): List<Int>? = gppSid() ?: tcString()?.takeIf { it.isNotBlank() }?.let { listOf(2) }

    /** Returns the raw US Privacy string exposed by the CMP, if present. */
    fun resolveUsPrivacyString(): String? = usPrivacyString()

    /**
     * These forward explicitly because GPPProvider is not delegated with "by".
     */
    override fun decodeGpp(target: GppTarget): GppConsent? = gppProvider.decodeGpp(target)

    override fun decodeTcString(tcString: String): GppConsent? = gppProvider.decodeTcString(tcString)

    override fun extractTcStringFromGpp(): String? = gppProvider.extractTcStringFromGpp()

    override fun gppSid(): List<Int>? = gppProvider.gppSid()

    override fun gppString(): String? = gppProvider.gppString()
}
