package io.cloudx.adapter.pangle

import android.os.Bundle

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keys must match the server extras as sent. A missing key yields null rather than an error.
 */
private const val KEY_APP_ID = "appID"
private const val KEY_PLACEMENT_ID = "placement_id"
private const val KEY_ALWAYS_REWARD = "shouldAlwaysRewardUser"

/**
 * Null when the key is absent. Validation is left to the callers.
 */
internal fun getPangleAppId(serverExtras: Bundle): String? = serverExtras.getString(KEY_APP_ID)

internal fun getPanglePlacementId(serverExtras: Bundle): String? = serverExtras.getString(KEY_PLACEMENT_ID)

/**
 * Bidder extras may hold one nested bundle per ad unit id with its own placement; without one the
 * top-level placement is used, and null means neither is present.
 */
internal fun getPanglePlacementIdForAdUnit(serverExtras: Bundle, adUnitId: String): String? =
    serverExtras.getBundle(adUnitId)?.getString(KEY_PLACEMENT_ID) ?: getPanglePlacementId(serverExtras)

/**
 * Defaults to false, so a missing key means the reward depends on Pangle's reward callback.
 */
internal fun shouldAlwaysRewardUser(serverExtras: Bundle): Boolean =
    serverExtras.getBoolean(KEY_ALWAYS_REWARD, false)

/**
 * The mediation user data Pangle expects: a JSON array of name/value pairs naming the mediation
 * and the adapter version.
 */
internal fun pangleMediationUserData(): String =
    JSONArray()
        .put(JSONObject().put("name", "mediation").put("value", "cloudx"))
        .put(JSONObject().put("name", "adapter_version").put("value", AdapterVersion))
        .toString()

/**
 * Maps a Pangle load error code to a CloudX error code. Any code not listed becomes
 * ADAPTER_INTERNAL_ERROR, and the original code and message stay in the error text, e.g.
 * "[Pangle] code=20001, message=…".
 */
internal fun toPangleCloudXError(code: Int, message: String?): CloudXError {
    // Two codes map to no fill. Every unlisted code, positive or negative, falls to
    // ADAPTER_INTERNAL_ERROR.
    val errorCode = when (code) {
        // No ad returned / empty ad data
        20001, -4 -> CloudXErrorCode.ADAPTER_NO_FILL
        // Network failure
        -2 -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        // Request parameter, slot or app id problems
        40000, 40001, 40002, 40003, 40004, 40006, 40016, 40018, 40019, 40029 ->
            CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        // Server side failures
        50001, 98764 -> CloudXErrorCode.ADAPTER_SERVER_ERROR
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    // A null message shows as text, e.g. code -2 with null gives "[Pangle] code=-2, message=null"
    // and ADAPTER_NO_CONNECTION.
    return errorCode.toCloudXError("[Pangle] code=$code, message=$message")
}
