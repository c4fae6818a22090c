/*
 * Provides helpers for the Bigo adapter: it reads the app id, slot id and reward flag from
 * server-extras bundles, checks whether the SDK is initialized, and builds the mediation JSON and
 * creative-id extras. It also turns Bigo AdError values into CloudXError. isBigoSdkInitialized
 * counts the SDK as ready when either Initializer's flag or the SDK's own check says so. Every
 * error conversion builds its message through bigoErrorMessage.
 */
package io.cloudx.adapter.bigo

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import org.json.JSONObject
import sg.bigo.ads.BigoAdSdk
import sg.bigo.ads.api.AdError

/**
 * Named codes used in the mapping below; codes without a constant appear there as plain literals.
 */
private const val BIGO_ERROR_CODE_NO_CONFIG = 1008
private const val BIGO_ERROR_CODE_EMPTY_APP_ID = 1013
private const val BIGO_ERROR_CODE_INVALID_SLOT = 1014
private const val BIGO_ERROR_CODE_SLOT_STATE_DISABLE = 1015
private const val BIGO_ERROR_CODE_SLOT_TYPE_UNMATCHED = 1016
private const val BIGO_ERROR_CODE_IMPRESSION_REACH_LIMIT = 1017
private const val BIGO_ERROR_CODE_EMPTY_PAYLOAD = 1018
private const val BIGO_ERROR_CODE_SLOT_EMPTY = 1019
private const val BIGO_ERROR_CODE_ICON_ADS_FAILED = 1020
private const val BIGO_ERROR_CODE_REQUEST_TIMEOUT = 1025
private const val BIGO_ERROR_CODE_REQUEST_FAILED = 1026
private const val BIGO_ERROR_CODE_EMPTY_IMAGE_URL = 1027
private const val BIGO_ERROR_CODE_INVALID_HTTP_URL = 1028
private const val BIGO_ERROR_CODE_IMAGE_DOWNLOAD_FAILED = 1029
private const val BIGO_ERROR_CODE_INVALID_DURATION = 1032
private const val BIGO_ERROR_CODE_VIDEO_FAILED_NO_BACKUP = 1033
private const val BIGO_ERROR_CODE_VIDEO_FAILED = 1034
private const val BIGO_ERROR_CODE_SAB_NO_LAND_URL = 1035

/**
 * Returns null when the key is absent; Initializer treats null and empty the same, as invalid
 * server extras.
 */
fun Bundle.getBigoAppId(): String? = getString("appID")

/**
 * Reads from the same server-extras bundle, but takes it as an argument rather than as a receiver.
 */
fun getBigoSlotId(serverExtras: Bundle): String? = serverExtras.getString("placement_id")

/**
 * A missing key yields false.
 */
fun Bundle.shouldAlwaysRewardUser(): Boolean = getBoolean("shouldAlwaysRewardUser", false)

/**
 * Returns true when the local [Initializer.initialized] flag is set or the
 * Bigo SDK itself reports as initialized.
 */
fun isBigoSdkInitialized(logger: CloudXLogger? = null): Boolean =
    Initializer.initialized.get() || bigoSdkReportsInitialized(logger)

/**
 * Any throwable from the SDK query, errors included, is logged at warn level when a logger is
 * given and turns into false, so no exception reaches the caller.
 */
internal fun bigoSdkReportsInitialized(logger: CloudXLogger? = null): Boolean =
    runCatching { BigoAdSdk.isInitialized() }
        .getOrElse { throwable ->
            logger?.w("BigoAdSdk.isInitialized threw; treating the SDK as not initialized", throwable)
            false
        }

/**
 * Adapter version here must stay equal to MetadataProvider.adapterVersion; both are
 * hard-coded.
 */
fun bigoMediationExt(sdkVersion: String): String =
    JSONObject()
        .put("mediationName", "CloudX")
        .put("mediationVersion", sdkVersion)
        .put("adapterVersion", "6.0.1.0")
        .toString()

/**
 * Returns a [Bundle] holding a non-blank [creativeId] under the `creative_id` key,
 * or null when the id is null or blank.
 */
fun bigoCreativeIdExtras(creativeId: String?): Bundle? =
    creativeId
        ?.takeIf { it.isNotBlank() }
        ?.let { Bundle(1).apply { putString("creative_id", it) } }

/**
 * Maps a Bigo Ads [AdError] code to the matching [CloudXError].
 */
internal fun AdError.toCloudXError(): CloudXError {
    // Several Bigo codes fold into one CloudX code; for example 1017 becomes
    // ADAPTER_AD_FREQUENCY_CAPPED, while an unlisted code such as 1009 falls to
    // ADAPTER_INTERNAL_ERROR.
    val code = when (this.code) {
        1000 -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED
        1001 -> CloudXErrorCode.ADAPTER_BAD_REQUEST
        1002,
        1007,
        BIGO_ERROR_CODE_NO_CONFIG -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        1003 -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        1004 -> CloudXErrorCode.ADAPTER_NO_FILL
        1005 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        1011,
        BIGO_ERROR_CODE_REQUEST_TIMEOUT -> CloudXErrorCode.ADAPTER_TIMEOUT

        BIGO_ERROR_CODE_EMPTY_APP_ID,
        BIGO_ERROR_CODE_INVALID_SLOT,
        BIGO_ERROR_CODE_SLOT_STATE_DISABLE,
        BIGO_ERROR_CODE_SLOT_TYPE_UNMATCHED -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION

        BIGO_ERROR_CODE_IMPRESSION_REACH_LIMIT -> CloudXErrorCode.ADAPTER_AD_FREQUENCY_CAPPED

        BIGO_ERROR_CODE_SLOT_EMPTY,
        BIGO_ERROR_CODE_EMPTY_PAYLOAD -> CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS

        BIGO_ERROR_CODE_REQUEST_FAILED -> CloudXErrorCode.ADAPTER_SERVER_ERROR

        1006,
        BIGO_ERROR_CODE_ICON_ADS_FAILED,
        BIGO_ERROR_CODE_EMPTY_IMAGE_URL,
        BIGO_ERROR_CODE_INVALID_HTTP_URL,
        BIGO_ERROR_CODE_IMAGE_DOWNLOAD_FAILED,
        BIGO_ERROR_CODE_INVALID_DURATION,
        BIGO_ERROR_CODE_VIDEO_FAILED_NO_BACKUP,
        BIGO_ERROR_CODE_VIDEO_FAILED,
        BIGO_ERROR_CODE_SAB_NO_LAND_URL -> CloudXErrorCode.LOAD_FAILED

        2000 -> CloudXErrorCode.ADAPTER_AD_EXPIRED
        2001 -> CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS
        2002,
        2003,
        2004 -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED
        2005 -> CloudXErrorCode.ADAPTER_MISSING_ACTIVITY

        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    // No throwable is attached, so the Bigo code and text survive only inside the message string.
    return toCloudXError(
        code = code,
        message = bigoErrorMessage(this),
        cause = null,
    )
}

/**
 * Ignores the Bigo code when choosing the category and always reports ADAPTER_DISPLAY_FAILED; the
 * code is kept only in the message.
 */
internal fun AdError.toCloudXDisplayError(): CloudXError =
    toCloudXError(
        code = CloudXErrorCode.ADAPTER_DISPLAY_FAILED,
        message = bigoErrorMessage(this),
        cause = null,
    )

/**
 * Example: code 1004 with a null message gives "[Bigo Ads] 1004: Unknown Bigo Ads error".
 */
private fun bigoErrorMessage(error: AdError): String =
    "[Bigo Ads] ${error.code}: ${error.message ?: "Unknown Bigo Ads error"}"
