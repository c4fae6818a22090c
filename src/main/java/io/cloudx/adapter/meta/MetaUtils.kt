package io.cloudx.adapter.meta

import android.os.Bundle

import com.facebook.ads.AdError

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * Null when the key is absent. Callers treat null and empty alike as missing.
 */
internal fun getMetaPlacementId(serverExtras: Bundle): String? = serverExtras.getString("placement_id")

/**
 * True for bids the SDK marks as native-in-banner; those load a NativeBannerAd instead of a
 * NativeAd.
 */
internal fun isMetaNativeBanner(serverExtras: Bundle): Boolean =
    serverExtras.getBoolean("is_native_banner", false)

// Defaults to false when the key is absent.
internal fun Bundle.shouldAlwaysRewardUser(): Boolean =
    getBoolean("shouldAlwaysRewardUser", false)

/**
 * Maps a Meta [AdError] to a [CloudXError]; a null error and unlisted codes give
 * ADAPTER_INTERNAL_ERROR. The message keeps Meta's code and text.
 */
internal fun AdError?.toCloudXError(): CloudXError {
    val code = when (this?.errorCode) {
        AdError.NETWORK_ERROR_CODE -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        AdError.NO_FILL_ERROR_CODE -> CloudXErrorCode.ADAPTER_NO_FILL
        AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE -> CloudXErrorCode.ADAPTER_AD_FREQUENCY_CAPPED
        AdError.SERVER_ERROR_CODE -> CloudXErrorCode.ADAPTER_SERVER_ERROR
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    // A null error gives "[Meta] null: Unknown Meta error" with ADAPTER_INTERNAL_ERROR.
    return code.toCloudXError("[Meta] ${this?.errorCode ?: "null"}: ${this?.errorMessage ?: "Unknown Meta error"}")
}
