/*
 * Holds the Ixnedor helpers shared by the adapters: readers for server-extras values and the
 * mapping of Ixnedor failures to CloudXError. Ad and banner failures are first turned into text
 * and then classified by resolveStringError, so every error path goes through the same substring
 * rules.
 */
package io.cloudx.adapter.ixnedor

import android.os.Bundle
import android.view.View

import com.ixnedor.sdk.ads.banner.BannerBase
import com.ixnedor.sdk.adsbase.Ad

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

internal fun Bundle.getIxnedorAppId(): String? {
    return getString("appID")
}

internal fun Bundle.getIxnedorPlacementId(): String? {
    // "zone_id" wins when both keys are set. The result is null only when neither key holds a
    // string.
    return getString("zone_id") ?: getString("placement_id")
}

internal fun Bundle.shouldAlwaysRewardUser(): Boolean {
    // A missing key reads as false.
    return getBoolean("shouldAlwaysRewardUser", false)
}

/**
 * Maps free-form Ixnedor text to a CloudX code by substring matching. The when branches are
 * checked in order, so the first match wins.
 */
internal fun resolveStringError(message: String?): CloudXError {
    if (message == null) {
        return CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("[Ixnedor] Unknown error")
    }

    // Lowercased only for matching; the returned error keeps the original text.
    val lower = message.lowercase()

    // For example, "Request failed, status 503" matches ", status 5" and gives
    // ADAPTER_SERVER_ERROR. "Network error, status 500" gives the same code because the server
    // branch comes before the network branch. Any text containing "204" is no fill.
    val code = when {
        "204" in lower ||
                "empty response" in lower ||
                "no fill" in lower ||
                "no content" in lower -> CloudXErrorCode.ADAPTER_NO_FILL

        ", status 5" in lower ||
                "server error" in lower -> CloudXErrorCode.ADAPTER_SERVER_ERROR

        "not ready" in lower -> CloudXErrorCode.ADAPTER_AD_NOT_READY

        "expired" in lower -> CloudXErrorCode.ADAPTER_AD_EXPIRED

        "no internet" in lower ||
                "network" in lower -> CloudXErrorCode.ADAPTER_NO_CONNECTION

        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }

    return code.toCloudXError("[Ixnedor] $message")
}

private fun buildAdErrorMessage(ad: Ad?): String? {
    if (ad == null) return null
    val parts = mutableListOf<String>()
    ad.errorMessage?.takeIf { it.isNotBlank() }?.let(parts::add)
    // For a non-null ad the result is never empty: state, type, ready and tiedToAdm are always
    // added, joined with ", " after the Ixnedor error text if that text is not blank.
    parts += "state=${ad.state}"
    parts += "type=${ad.type}"
    parts += "ready=${ad.isReady}"
    parts += "tiedToAdm=${ad.isTiedToAdm}"
    ad.notDisplayedReason?.let { parts += "notDisplayedReason=$it" }
    return parts.joinToString()
}

internal fun resolveAdError(ad: Ad?): CloudXError {
    return resolveStringError(buildAdErrorMessage(ad))
}

internal fun resolveViewError(view: View): CloudXError {
    // A view that is not a BannerBase yields a null message and maps to the internal "Unknown
    // error".
    return resolveStringError((view as? BannerBase)?.errorMessage)
}
