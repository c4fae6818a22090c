package io.cloudx.adapter.mintegral

import android.os.Bundle

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * Keys read from the server extras bundle; they must match the keys the server sends exactly.
 */
private const val KEY_APP_ID = "appID"
private const val KEY_APP_KEY = "appKey"
private const val KEY_PLACEMENT_ID = "placement_id"
private const val KEY_AD_UNIT_ID = "ad_unit_id"
private const val KEY_REWARDED_CALLBACK_BEHAVIOR = "shouldAlwaysRewardUser"
private const val KEY_CREATIVE_ID = "creative_id"

internal fun getMintegralAppId(serverExtras: Bundle): String? = serverExtras.getString(KEY_APP_ID)

internal fun getMintegralAppKey(serverExtras: Bundle): String? = serverExtras.getString(KEY_APP_KEY)

internal fun getMintegralPlacementId(serverExtras: Bundle): String? = serverExtras.getString(KEY_PLACEMENT_ID)

internal fun getMintegralAdUnitId(serverExtras: Bundle) = serverExtras.getString(KEY_AD_UNIT_ID)

/**
 * Missing key defaults to false, so the reward then depends only on a complete view.
 */
internal fun Bundle.shouldAlwaysRewardUser() = getBoolean(KEY_REWARDED_CALLBACK_BEHAVIOR, false)

/**
 * Mintegral's ad type codes, sent as the bid filter's ad type when asking for a buyer UID.
 */
private const val MINTEGRAL_AD_TYPE_BANNER = 296
private const val MINTEGRAL_AD_TYPE_INTERSTITIAL = 287
private const val MINTEGRAL_AD_TYPE_REWARDED = 94
private const val MINTEGRAL_AD_TYPE_SPLASH = 297
private const val MINTEGRAL_AD_TYPE_NATIVE = 42

/**
 * BANNER and MREC share the banner type, APP_OPEN maps to the splash type, and any other format
 * falls back to interstitial.
 */
internal fun toMintegralBidAdType(adFormat: CloudXAdFormat): Int = when (adFormat) {
    CloudXAdFormat.BANNER, CloudXAdFormat.MREC -> MINTEGRAL_AD_TYPE_BANNER
    CloudXAdFormat.REWARDED -> MINTEGRAL_AD_TYPE_REWARDED
    CloudXAdFormat.APP_OPEN -> MINTEGRAL_AD_TYPE_SPLASH
    CloudXAdFormat.NATIVE -> MINTEGRAL_AD_TYPE_NATIVE
    else -> MINTEGRAL_AD_TYPE_INTERSTITIAL
}

/**
 * Returns null for null, empty or whitespace-only IDs, so callers never see a blank creative ID.
 */
internal fun String?.mintegralCreativeIdExtras(): Bundle? {
    if (this.isNullOrBlank()) return null
    return Bundle(1).apply { putString(KEY_CREATIVE_ID, this@mintegralCreativeIdExtras) }
}

/**
 * Converts a Mintegral error string to a [CloudXError].
 *
 * This function maps Mintegral error messages to appropriate [CloudXErrorCode] values
 * based on error string patterns and offers a consistent way to handle errors.
 *
 * Error mapping:
 * - null -> treated as "Unknown Mintegral error"
 * - "init error" or contains "EXCEPTION_IV_RECALLNET_INVALIDATE" -> [CloudXErrorCode.ADAPTER_NOT_INITIALIZED] (SDK initialization error)
 * - contains "no ads available can show" or "no ads available" or "no server ads available" or "no ads source" or "load no ad" or "EXCEPTION_RETURN_EMPTY" -> [CloudXErrorCode.ADAPTER_NO_FILL] (No ad available)
 * - "network exception" or contains "Network error,I/O exception" -> [CloudXErrorCode.ADAPTER_NO_CONNECTION] (Network connectivity issue)
 * - "request parameter is null" -> [CloudXErrorCode.ADAPTER_BAD_REQUEST] (Invalid request parameters)
 * - "load timeout" or contains "EXCEPTION_TIMEOUT" -> [CloudXErrorCode.ADAPTER_TIMEOUT] (Operation timed out)
 * - contains "EXCEPTION_SIGN_ERROR" or "EXCEPTION_UNIT_NOT_FOUND" or "EXCEPTION_UNIT_ID_EMPTY" or "EXCEPTION_UNIT_NOT_FOUND_IN_APP" or "EXCEPTION_UNIT_ADTYPE_ERROR" or "EXCEPTION_APP_ID_EMPTY" or "EXCEPTION_APP_NOT_FOUND" or "UnitId is null" -> [CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION] (Configuration issue)
 * - else -> [CloudXErrorCode.ADAPTER_INTERNAL_ERROR] (Generic Mintegral error)
 *
 * @receiver The Mintegral error string to convert, or null if none was given
 * @return A [CloudXError] instance with appropriate error code and message
 */
internal fun String?.toMintegralError(): CloudXError {
    // The original text is kept in the message, so the cause can still be seen after it is mapped
    // to a code.
    val errorMessage = this ?: "Unknown Mintegral error"

    // Branches are tested in order and the first match wins; a message holding both a no-fill
    // phrase and a timeout marker maps to no fill.
    val errorCode = when {
        // SDK Initialization errors
        this == "init error" || errorMessage.contains("EXCEPTION_IV_RECALLNET_INVALIDATE") ->
            CloudXErrorCode.ADAPTER_NOT_INITIALIZED

        // No Ad Available / No Fill
        errorMessage.contains("no ads available can show") ||
        errorMessage.contains("no ads available") ||
        errorMessage.contains("no server ads available") ||
        errorMessage.contains("no ads source") ||
        errorMessage.contains("load no ad") ||
        errorMessage.contains("EXCEPTION_RETURN_EMPTY") ->
            CloudXErrorCode.ADAPTER_NO_FILL

        // Network/Connectivity errors
        errorMessage.equals("network exception", ignoreCase = true) ||
        errorMessage.contains("Network error,I/O exception") ->
            CloudXErrorCode.ADAPTER_NO_CONNECTION

        // Request/Bad Request errors
        errorMessage.equals("request parameter is null", ignoreCase = true) ->
            CloudXErrorCode.ADAPTER_BAD_REQUEST

        // Timeout errors
        errorMessage.equals("load timeout", ignoreCase = true) ||
        errorMessage.contains("EXCEPTION_TIMEOUT") ->
            CloudXErrorCode.ADAPTER_TIMEOUT

        // Invalid Configuration errors
        errorMessage.contains("EXCEPTION_SIGN_ERROR") ||
        errorMessage.contains("EXCEPTION_UNIT_NOT_FOUND") ||
        errorMessage.contains("EXCEPTION_UNIT_ID_EMPTY") ||
        errorMessage.contains("EXCEPTION_UNIT_NOT_FOUND_IN_APP") ||
        errorMessage.contains("EXCEPTION_UNIT_ADTYPE_ERROR") ||
        errorMessage.contains("EXCEPTION_APP_ID_EMPTY") ||
        errorMessage.contains("EXCEPTION_APP_NOT_FOUND") ||
        errorMessage.contains("UnitId is null") ->
            CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION

        // Generic error (default)
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }.toCloudXError("[Mintegral] $errorMessage")

    return errorCode
}
