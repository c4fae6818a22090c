/*
 * Reads Unity Ads settings from the serverExtras Bundle and converts Unity errors into CloudX
 * errors. The adapter relies on these helpers for the placement ID, the reward rule and error
 * reporting.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle

import com.unity3d.ads.UnityAdsError

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

// Extension functions to get Unity Ads parameters from serverExtras Bundle
fun Bundle.getUnityAdsGameId(): String? = getString("game_id")

/**
 * Returns null when the key is absent, and load treats that the same as an empty ID.
 */
fun Bundle.getUnityAdsPlacementId(): String? = getString("placement_id")

/**
 * Defaults to false, so the reward then depends only on Unity's onRewarded callback.
 */
fun Bundle.shouldAlwaysRewardUser(): Boolean =
    getBoolean("shouldAlwaysRewardUser", false)

// Maps raw Unity Ads error codes to CloudX error codes
fun UnityAdsError.toCloudXError(): CloudXError {
    // Several Unity codes share one CloudX code, and any code not listed maps to
    // ADAPTER_INTERNAL_ERROR.
    val errorCode = when (this.code) {
        2 -> CloudXErrorCode.ADAPTER_TIMEOUT
        52000 -> CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR
        52001 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52002 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52003 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52004 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52005 -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        52006 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52100 -> CloudXErrorCode.ADAPTER_NO_FILL
        52101 -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED
        52102 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52103 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52104 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52105 -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        52106 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52107 -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED
        52200 -> CloudXErrorCode.ADAPTER_AD_EXPIRED
        52201 -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        52202 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    // The raw Unity code and message are kept in the text; for example, code 52100 with message m
    // becomes ADAPTER_NO_FILL with "[Unity Ads] error 52100: m".
    return errorCode.toCloudXError("[Unity Ads] error ${this.code}: ${this.message}")
}
