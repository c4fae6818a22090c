/*
 * Helpers that read Vungle settings from the CloudX serverExtras bundle and turn Vungle results
 * into CloudX types. The getters read the keys appID and placement_id and return null when a key
 * is missing. convertToCloudXError maps numeric Vungle error codes to CloudXErrorCode and keeps
 * the original code and message in the error text.
 */
package io.cloudx.adapter.vungle

import android.os.Bundle

import com.vungle.ads.BaseAd
import com.vungle.ads.VungleError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * Bundle.getString returns null when the key is absent, so callers must handle null.
 */
internal fun getVungleAppId(serverExtras: Bundle): String? = serverExtras.getString("appID")
internal fun getVunglePlacementId(serverExtras: Bundle): String? = serverExtras.getString("placement_id")

/**
 * A missing key reads as false, so forced rewards are off unless the server sets the flag.
 */
internal fun Bundle.shouldAlwaysRewardUser(): Boolean =
    getBoolean("shouldAlwaysRewardUser", false)

/**
 * A null or blank creative id gives a null Bundle, not an empty one. For example, "abc" gives a
 * bundle with creative_id=abc, while "  " gives null.
 */
internal fun vungleCreativeIdExtras(baseAd: BaseAd): Bundle? =
    baseAd.creativeId
        ?.takeIf { it.isNotBlank() }
        ?.let { creativeId -> Bundle(1).apply { putString("creative_id", creativeId) } }

/**
 * isShowFailure affects only code 210 and defaults to false, which is the load-phase meaning. Any
 * code not listed, for example 999, falls to the else branch as ADAPTER_INTERNAL_ERROR. The result
 * is wrapped with a message such as "[Vungle] code=10001, message=..." for a no-fill.
 */
internal fun VungleError.convertToCloudXError(isShowFailure: Boolean = false) = this.code.let { errorCode ->
    when (errorCode) {
        // General SDK Errors
        6 -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED
        2 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        // Codes match by exact value, and many Vungle codes collapse into one CloudX code, so only
        // the message keeps the original code.
        201, 500, 30001 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        109, 30002, 30003 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        // Load-related errors
        200, 202, 203, 204, 205, 206, 208, 209 -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        207 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        // Both of these codes are treated as no fill, and so is 212 below.
        10002, 10001 -> CloudXErrorCode.ADAPTER_NO_FILL

        // Ad Presentation-related errors
        302, 305 -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED
        400 -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED
        // This code means different things by phase. During show it means not ready, and during
        // load it means a bad load state. Callers choose with isShowFailure.
        210 -> if (isShowFailure) CloudXErrorCode.ADAPTER_AD_NOT_READY else CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE

        // Play/Show-related errors
        111, 112, 113 -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        115 -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED

        // Common configuration/network errors
        212 -> CloudXErrorCode.ADAPTER_NO_FILL
        222 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        217 -> CloudXErrorCode.ADAPTER_TIMEOUT

        // Network/Server errors
        220, 221, 20001 -> CloudXErrorCode.ADAPTER_SERVER_ERROR

        // WebView-related errors
        320 -> CloudXErrorCode.ADAPTER_WEBVIEW_ERROR
        2000, 2001 -> CloudXErrorCode.ADAPTER_WEBVIEW_ERROR

        // Permission/System errors
        2009 -> CloudXErrorCode.ADAPTER_MISSING_ACTIVITY

        // Network/General Errors
        101, 102, 103, 104, 105 -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        106, 114, 116 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        216, 214, 215 -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        315, 316 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        317, 318 -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED

        223 -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        600 -> CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS

        // Ad Expiration
        307 -> CloudXErrorCode.ADAPTER_AD_EXPIRED
        // 304 and 307 both map to ad-expired, so callers cannot tell them apart except through the
        // message.
        304 -> CloudXErrorCode.ADAPTER_AD_EXPIRED

        // Unknown or unhandled errors
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
}.toCloudXError("[Vungle] code=$code, message=$errorMessage")
