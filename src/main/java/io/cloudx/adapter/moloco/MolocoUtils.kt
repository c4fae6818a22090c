/*
 * Reads Moloco values out of CloudX server extras and local extras, and turns Moloco load, show
 * and ad-creation errors into CloudXError values. Each error gets a CloudXErrorCode and a
 * "[Moloco]" message that keeps the Moloco type name, numeric code and description, so the
 * original details survive the mapping.
 */
package io.cloudx.adapter.moloco

import android.os.Bundle
import com.moloco.sdk.publisher.MediationInfo
import com.moloco.sdk.publisher.MolocoAdError
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * Returns null when the bundle has no "placement_id" entry, so callers must handle that case.
 */
fun getMolocoPlacementId(serverExtras: Bundle): String? = serverExtras.getString("placement_id")

/**
 * The key here is camel-case "appKey", unlike the snake-case "placement_id" above; each must match
 * the key the server extras use.
 */
internal fun Bundle.getMolocoAppKey(): String? = getString("appKey")

/**
 * Names CloudX as the mediation platform on every Moloco init and ad creation call.
 */
internal fun getMolocoMediationInfo(): MediationInfo = MediationInfo(name = "CloudX")

/**
 * A missing entry, or one that is not a boolean, yields false.
 */
internal fun shouldAlwaysRewardUser(serverExtras: Bundle): Boolean =
  serverExtras.getBoolean("shouldAlwaysRewardUser", /* default = */ false)

private const val KEY_IS_NATIVE_IN_AD_VIEW = "cloudx_is_native_in_ad_view"
/**
 * Compares with == true, so a missing key, a null, or any non-Boolean value (even the string
 * "true") yields false.
 */
internal fun Map<String, Any?>.isNativeInAdView(): Boolean =
  this[KEY_IS_NATIVE_IN_AD_VIEW] == true

/**
 * The code depends only on errorType, and the description only goes into the message. Any type not
 * listed falls to ADAPTER_INTERNAL_ERROR through the else branch.
 */
fun MolocoAdError.toCloudXError(isAdPresentError: Boolean = false): CloudXError {
    val code = when (errorType) {
        MolocoAdError.ErrorType.SDK_INIT_ERROR,
        MolocoAdError.ErrorType.AD_LOAD_FAILED_SDK_NOT_INIT ->
            CloudXErrorCode.ADAPTER_NOT_INITIALIZED

        MolocoAdError.ErrorType.SDK_PERSISTENT_HTTP_REQUEST_FAILED_TO_INIT ->
            CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE

        MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION ->
            CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION

        MolocoAdError.ErrorType.AD_LOAD_FAILED ->
            CloudXErrorCode.ADAPTER_NO_FILL

        MolocoAdError.ErrorType.AD_LOAD_TIMEOUT_ERROR ->
            CloudXErrorCode.ADAPTER_TIMEOUT

        MolocoAdError.ErrorType.AD_LOAD_LIMIT_REACHED ->
            CloudXErrorCode.ADAPTER_AD_FREQUENCY_CAPPED

        MolocoAdError.ErrorType.AD_SHOW_ERROR,
        MolocoAdError.ErrorType.AD_SHOW_ERROR_ALREADY_DISPLAYING ->
            CloudXErrorCode.ADAPTER_DISPLAY_FAILED

        // This one Moloco type maps two ways: callers passing isAdPresentError = true get
        // ADAPTER_AD_NOT_READY, while the default false gives ADAPTER_INVALID_LOAD_STATE.
        MolocoAdError.ErrorType.AD_SHOW_ERROR_NOT_LOADED ->
            if (isAdPresentError) {
                CloudXErrorCode.ADAPTER_AD_NOT_READY
            } else {
                CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
            }

        MolocoAdError.ErrorType.AD_BID_PARSE_ERROR ->
            CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE

        MolocoAdError.ErrorType.AD_LOAD_WEBVIEW_FAILED ->
            CloudXErrorCode.ADAPTER_WEBVIEW_ERROR

        MolocoAdError.ErrorType.AD_SIGNAL_COLLECTION_FAILED ->
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    // Example: AD_LOAD_TIMEOUT_ERROR becomes ADAPTER_TIMEOUT with the message "[Moloco]
    // type=AD_LOAD_TIMEOUT_ERROR, code=<errorCode>, message=<description>".
    return code.toCloudXError(
        "[Moloco] type=${errorType.name}, code=${errorType.errorCode}, message=$description"
    )
}

/**
 * This when is an expression over three AdCreateError entries with no else, so every entry of that
 * enum must be listed here for the code to compile.
 */
fun MolocoAdError.AdCreateError.toCloudXError(): CloudXError {
    val code = when (this) {
        MolocoAdError.AdCreateError.SDK_INIT_FAILED ->
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        MolocoAdError.AdCreateError.UNABLE_TO_CREATE_AD,
        MolocoAdError.AdCreateError.SDK_INIT_WAS_NOT_COMPLETED ->
            CloudXErrorCode.ADAPTER_NOT_INITIALIZED
    }
    return code.toCloudXError(
        "[Moloco] AdCreateError ${this.name} (code=${this.errorCode}): $description"
    )
}
