package io.cloudx.sdk.internal.privacy

/**
 * Resolves the preferred EU-facing consent signal for downstream access control.
 *
 * Returns `true` when personalization is allowed, `false` when PII/personalization should be
 * stripped, and `null` when no IAB signal is available.
 */
fun resolveIabGdprConsent(
    tcfProvider: TCFProvider,
    gppProvider: GPPProvider,
): Boolean? {
    // A GPP section with SID 2 takes precedence over the standalone TCF string.
    val gppSids = gppProvider.gppSid().orEmpty()
    if (2 in gppSids) {
        // If the section fails to decode, resolution falls through to the TCF string.
        gppProvider.decodeGpp(GppTarget.EU_TCF)?.let { consent ->
            return !consent.requiresPiiRemoval()
        }
    }

    // The TCF string is only read when gdprApplies is explicitly true; null is treated as not
    // applying.
    if (tcfProvider.gdprApplies() == true) {
        tcfProvider.tcString()?.takeIf { it.isNotBlank() }?.let { tcString ->
            gppProvider.decodeTcString(tcString)?.let { consent ->
                return !consent.requiresPiiRemoval()
            }
        }
    }

    return null
}

/**
 * Resolves the preferred CCPA opt-out signal for downstream access control.
 *
 * Returns `true` when the user opted out of sale/sharing, `false` when the signal says opt-in,
 * and `null` when no usable signal is available.
 */
fun resolveIabUsPrivacyDoNotSell(usPrivacyProvider: USPrivacyProvider): Boolean? {
    // Only the third character, the opt-out flag, is used; for example "1YYN" gives true.
    val usPrivacy = usPrivacyProvider.usPrivacyString()
    // Strings shorter than three characters carry no opt-out flag, so the result is null.
    if (usPrivacy.isNullOrBlank() || usPrivacy.length < 3) {
        return null
    }

    return when (usPrivacy[2]) {
        'Y', 'y' -> true
        'N', 'n' -> false
        else -> null
    }
}
