/*
 * Reads Digital Turbine settings (app id, spot id, mute flag, reward policy) out of a
 * server-extras Bundle, packs a creative id into its own Bundle, pushes the mute flag into the DT
 * SDK, and turns DT error codes into CloudX errors. The helpers do not depend on each other except
 * that applyDigitalTurbineMuteState relies on getDigitalTurbineIsMuted returning null for an
 * absent key, so it can skip the SDK call.
 */
package io.cloudx.adapter.digitalturbine

import android.os.Bundle

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError

// Both spot-id keys are read; placement_id wins over spot_id.
internal fun Bundle.getDigitalTurbineAppId(): String? = getString("appID")
/**
 * A placement_id key stored with a null value also falls through to spot_id; null comes back only
 * when neither key yields a string.
 */
internal fun getDigitalTurbineSpotId(serverExtras: Bundle): String? =
    serverExtras.getString("placement_id") ?: serverExtras.getString("spot_id")
/**
 * containsKey tells an absent key from a false one, since getBoolean alone returns false for both;
 * a key holding a non-boolean value still reads as false.
 */
internal fun Bundle.getDigitalTurbineIsMuted(): Boolean? =
    if (containsKey("is_muted")) getBoolean("is_muted") else null

// Defaults to false when the key is absent.
internal fun shouldAlwaysRewardUser(serverExtras: Bundle): Boolean =
    serverExtras.getBoolean("shouldAlwaysRewardUser", false)

// Per-ad creative id extras. Non-null only when a creative id is present and non-blank.
internal fun digitalTurbineCreativeIdExtras(creativeId: String?): android.os.Bundle? =
    creativeId?.takeIf { it.isNotBlank() }?.let {
        // Sized for its one entry; for example null, "" or "  " give null, while "abc" gives a
        // bundle holding creative_id = "abc".
        android.os.Bundle(1).also { b -> b.putString("creative_id", it) }
    }

internal fun applyDigitalTurbineMuteState(serverExtras: Bundle, logger: CloudXLogger) {
    // With no is_muted key the SDK mute setter is never called.
    serverExtras.getDigitalTurbineIsMuted()?.let { mute ->
        // A failure to apply the mute state is logged rather than propagated.
        try {
            InneractiveAdManager.setMuteVideo(mute)
        } catch (t: Throwable) {
            logger.w("Failed to apply mute state", t)
        }
    }
}

/**
 * Maps an `InneractiveErrorCode` to a `CloudXError`. A null code and `UNSPECIFIED`
 * fall back to `CloudXErrorCode.ADAPTER_INTERNAL_ERROR`.
 */
internal fun InneractiveErrorCode?.toCloudXError(): CloudXError {
    // As an expression over a nullable enum, this when must cover null and every constant, so a
    // constant added to the network SDK's enum stops compilation here.
    val mapped = when (this) {
        null, InneractiveErrorCode.UNSPECIFIED -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        InneractiveErrorCode.NO_FILL,
        InneractiveErrorCode.NATIVE_AD_FAILED_TO_LOAD,
        InneractiveErrorCode.IAB_TCF_PURPOSE_1_DISABLED -> CloudXErrorCode.ADAPTER_NO_FILL

        InneractiveErrorCode.SERVER_INTERNAL_ERROR -> CloudXErrorCode.ADAPTER_SERVER_ERROR
        InneractiveErrorCode.SERVER_INVALID_RESPONSE -> CloudXErrorCode.ADAPTER_BAD_REQUEST

        InneractiveErrorCode.CANCELLED -> CloudXErrorCode.ADAPTER_AD_NOT_READY

        InneractiveErrorCode.CONNECTION_TIMEOUT,
        InneractiveErrorCode.LOAD_TIMEOUT,
        InneractiveErrorCode.IN_FLIGHT_TIMEOUT -> CloudXErrorCode.ADAPTER_TIMEOUT

        InneractiveErrorCode.CONNECTION_ERROR -> CloudXErrorCode.ADAPTER_NO_CONNECTION

        InneractiveErrorCode.UNKNOWN_APP_ID,
        InneractiveErrorCode.INVALID_INPUT,
        InneractiveErrorCode.SDK_NOT_INITIALIZED,
        InneractiveErrorCode.SDK_NOT_INITIALIZED_OR_CONFIG_ERROR -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED

        InneractiveErrorCode.ERROR_CONFIGURATION_MISMATCH,
        InneractiveErrorCode.ERROR_CONFIGURATION_NO_SUCH_SPOT,
        InneractiveErrorCode.SPOT_DISABLED -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION

        InneractiveErrorCode.SDK_INTERNAL_ERROR,
        InneractiveErrorCode.ERROR_CODE_NATIVE_VIDEO_NOT_SUPPORTED,
        InneractiveErrorCode.NATIVE_ADS_NOT_SUPPORTED_FOR_OS,
        InneractiveErrorCode.UNSUPPORTED_SPOT,
        InneractiveErrorCode.NON_SECURE_CONTENT_DETECTED -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    // A null receiver prints as UNSPECIFIED, so both fallback cases give the same message; for
    // example LOAD_TIMEOUT becomes ADAPTER_TIMEOUT with "[DigitalTurbine] code=LOAD_TIMEOUT".
    return mapped.toCloudXError("[DigitalTurbine] code=${this?.name ?: "UNSPECIFIED"}")
}
