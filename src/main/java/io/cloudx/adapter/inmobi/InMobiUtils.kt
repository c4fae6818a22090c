/*
 * Reads InMobi settings out of server-supplied `Bundle` extras, builds the key/value extras map
 * attached to each InMobi request, and converts InMobi request status codes into CloudX errors.
 * The rewarded adapter uses the placement-ID, always-reward, extras and error helpers while
 * loading and handling callbacks.
 */
package io.cloudx.adapter.inmobi

import android.os.Bundle

import com.inmobi.ads.InMobiAdRequestStatus

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

import java.util.LinkedHashMap

/**
 * `LinkedHashMap` keeps insertion order; "tp" is added only for a non-null, non-empty partner
 * name, and `sdkVersion` goes under both "tp-v" and "tp-ver".
 */
fun getInMobiExtras(sdkVersion: String): Map<String, String> =
    LinkedHashMap<String, String>().apply {
        Initializer.getPartnerName().let { partnerName ->
            if (!partnerName.isNullOrEmpty()) {
                put("tp", partnerName)
            }
        }
        put("tp-v", sdkVersion)
        put("tp-ver", sdkVersion)
    }

/**
 * Returns null when the "accountId" key is absent.
 */
fun getInMobiAccountId(serverExtras: Bundle) = serverExtras.getString("accountId")

fun getInMobiPartnerName(serverExtras: Bundle) = serverExtras.getString("tp")

/**
 * Returns null when "placementIds" is absent; otherwise a list copy of the array in its order.
 */
fun getInMobiPlacementIds(serverExtras: Bundle): List<String>? {
    return serverExtras.getStringArray("placementIds")?.toList()
}

/**
 * The ID is stored as a string and parsed here, so "12345" gives 12345L, while "" or "12a" give
 * null.
 */
fun Bundle.getInMobiPlacementId(): Long? = getString("placement_id")?.toLongOrNull()

/**
 * Defaults to false, so the reward depends on InMobi's unlock callback unless the key is set.
 */
fun Bundle.shouldAlwaysRewardUser(): Boolean = getBoolean("shouldAlwaysRewardUser", false)

/**
 * Several InMobi codes collapse onto one CloudX code, and any code not listed (as well as
 * `NO_ERROR`) becomes `ADAPTER_INTERNAL_ERROR`. The original status code name and message are kept
 * in the error text.
 */
fun InMobiAdRequestStatus.convertToCloudXError(): CloudXError {
    val errorCode = when (this.statusCode) {
        InMobiAdRequestStatus.StatusCode.NO_ERROR -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        InMobiAdRequestStatus.StatusCode.NETWORK_UNREACHABLE -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        InMobiAdRequestStatus.StatusCode.NO_FILL -> CloudXErrorCode.ADAPTER_NO_FILL
        InMobiAdRequestStatus.StatusCode.REQUEST_INVALID -> CloudXErrorCode.ADAPTER_BAD_REQUEST
        InMobiAdRequestStatus.StatusCode.REQUEST_PENDING -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        InMobiAdRequestStatus.StatusCode.SERVER_ERROR -> CloudXErrorCode.ADAPTER_SERVER_ERROR
        InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT -> CloudXErrorCode.ADAPTER_TIMEOUT
        InMobiAdRequestStatus.StatusCode.GDPR_COMPLIANCE_ENFORCED -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        InMobiAdRequestStatus.StatusCode.AD_ACTIVE -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        InMobiAdRequestStatus.StatusCode.CONFIGURATION_ERROR -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        InMobiAdRequestStatus.StatusCode.REPETITIVE_LOAD -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        InMobiAdRequestStatus.StatusCode.AD_NO_LONGER_AVAILABLE -> CloudXErrorCode.ADAPTER_AD_EXPIRED
        InMobiAdRequestStatus.StatusCode.LOAD_WITH_RESPONSE_CALLED_WHILE_LOADING -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        InMobiAdRequestStatus.StatusCode.GET_SIGNALS_CALLED_WHILE_LOADING -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        InMobiAdRequestStatus.StatusCode.CALLED_FROM_WRONG_THREAD -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        InMobiAdRequestStatus.StatusCode.LOW_MEMORY -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        InMobiAdRequestStatus.StatusCode.MISSING_REQUIRED_DEPENDENCIES -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        InMobiAdRequestStatus.StatusCode.INVALID_RESPONSE_IN_LOAD -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        InMobiAdRequestStatus.StatusCode.MONETIZATION_DISABLED -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }

    return errorCode.toCloudXError("[InMobi] code=${this.statusCode}, message=${this.message}")
}
