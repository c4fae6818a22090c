/*
 * Shared helpers for the Verve adapters. They report the HyBid SDK version, with a built-in
 * fallback. They read app token, zone id and the always-reward flag from server-extras bundles,
 * trying several alternative keys. They turn optional strings and bitmaps into Uri and
 * BitmapDrawable values. They also map HyBid failures onto CloudX error codes.
 */
package io.cloudx.adapter.verve

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

import net.pubnative.lite.sdk.HyBid
import net.pubnative.lite.sdk.HyBidError
import net.pubnative.lite.sdk.HyBidErrorCode

internal const val AdapterVersionName = "3.9.0.1"
internal const val VerveHybidVersion = "3.9.0"

/**
 * Falls back to VerveHybidVersion when getHyBidVersion throws, returns null or returns a blank
 * string.
 */
internal fun verveHybidSdkVersion(): String =
    runCatching { HyBid.getHyBidVersion() }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }
        ?: VerveHybidVersion

/**
 * Keys are tried in order and the first non-null value wins, even if blank; for example
 * app_token="a" with pn_app_token="b" and no appToken yields "a".
 */
internal fun Bundle.getVerveAppToken(): String? =
    getString("appToken")
        ?: getString("app_token")
        ?: getString("pn_app_token")

internal fun Bundle.getVerveZoneId(): String? =
    getString("zoneId")
        ?: getString("zone_id")
        ?: getString("placement_id")

/**
 * A missing key gives false, so the reward depends on the reward callback alone.
 */
internal fun Bundle.shouldAlwaysRewardUser(): Boolean =
    getBoolean("shouldAlwaysRewardUser", false)

/**
 * Null, empty or whitespace-only input gives null; any other text goes to Uri.parse, which does
 * not validate it.
 */
internal fun String?.toNonBlankUri(): Uri? = this
    ?.takeIf { it.isNotBlank() }
    ?.let(Uri::parse)

/**
 * A null bitmap gives a null drawable instead of an empty one.
 */
internal fun Bitmap?.toNativeDrawable(resources: Resources): BitmapDrawable? =
    this?.let { BitmapDrawable(resources, it) }

internal fun Throwable.toVerveCloudXError(): CloudXError {
    // A Throwable that is not a HyBidError, or one with a null code, takes the null branch and
    // becomes ADAPTER_INTERNAL_ERROR.
    val errorCode = when ((this as? HyBidError)?.errorCode) {
        HyBidErrorCode.NOT_INITIALISED -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED
        HyBidErrorCode.NO_FILL,
        HyBidErrorCode.NULL_AD,
        HyBidErrorCode.AUCTION_NO_AD -> CloudXErrorCode.ADAPTER_NO_FILL

        HyBidErrorCode.EXPIRED_AD -> CloudXErrorCode.ADAPTER_AD_EXPIRED

        HyBidErrorCode.INVALID_AD,
        HyBidErrorCode.INVALID_SIGNAL_DATA,
        HyBidErrorCode.INVALID_URL,
        HyBidErrorCode.INVALID_ZONE_ID -> CloudXErrorCode.ADAPTER_BAD_REQUEST

        HyBidErrorCode.ERROR_RENDERING_BANNER,
        HyBidErrorCode.ERROR_RENDERING_INTERSTITIAL,
        HyBidErrorCode.ERROR_RENDERING_REWARDED -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED

        HyBidErrorCode.UNSUPPORTED_ASSET,
        HyBidErrorCode.INVALID_ASSET,
        HyBidErrorCode.DISABLED_FORMAT,
        HyBidErrorCode.DISABLED_RENDERING_ENGINE -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION

        HyBidErrorCode.INVALID_VIEW_BINDER,
        HyBidErrorCode.ERROR_LOADING_FEEDBACK -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE

        HyBidErrorCode.PARSER_ERROR,
        HyBidErrorCode.SERVER_ERROR_PREFIX,
        HyBidErrorCode.ERROR_TRACKING_URL -> CloudXErrorCode.ADAPTER_SERVER_ERROR

        HyBidErrorCode.OUT_OF_MEMORY,
        HyBidErrorCode.RESOURCE_EXHAUSTION -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        HyBidErrorCode.MRAID_PLAYER_ERROR,
        HyBidErrorCode.VAST_PLAYER_ERROR,
        HyBidErrorCode.ERROR_TRACKING_JS -> CloudXErrorCode.ADAPTER_WEBVIEW_ERROR

        HyBidErrorCode.INTERNAL_ERROR,
        HyBidErrorCode.UNKNOWN_ERROR,
        null -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    // When the Throwable has no message, the code's description is used. For example, a bare
    // IllegalStateException yields ADAPTER_INTERNAL_ERROR with that description, and the throwable
    // is passed along too.
    return errorCode.toCloudXError(message ?: errorCode.description, this)
}
