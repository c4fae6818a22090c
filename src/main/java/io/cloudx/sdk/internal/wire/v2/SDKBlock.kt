/*
 * Holds app, SDK and device metadata as an immutable value and turns it into a flat JSON object.
 * The constructor rejects a blank app bundle or SDK version, so every instance carries both.
 * toJson always writes those two plus the four OS and device strings, and writes each optional
 * field only when it has a value. toJsonString just renders that object as text.
 */
package io.cloudx.sdk.internal.wire.v2

import org.json.JSONObject

data class SDKBlock(
    val appBundle: String,
    val appVersion: String? = null,
    val appBuildNumber: String? = null,
    val appDistribution: String? = null,
    val sdkVersion: String,
    val pluginVersion: String? = null,
    val deviceOS: String,
    val osVersion: String,
    val deviceMake: String,
    val deviceModel: String,
    val deviceType: String? = null,
    val deviceLanguage: String? = null,
    val deviceUA: String? = null,
    val deviceScreenW: Int? = null,
    val deviceScreenH: Int? = null,
    val devicePPI: Int? = null,
    val screenScale: Double? = null,
    val deviceConnectionType: Int? = null,
    val deviceCarrier: String? = null,
    val isVirtualDevice: Boolean? = null,
    val androidApiLevel: Int? = null,
    val androidWebViewVersion: String? = null,
    val geoUtcoffset: Int? = null,
    val appUptimeMs: Long? = null,
    val appUptimeWallMs: Long? = null,
) {
    /**
     * These checks also run on copy(), so a blank value throws IllegalArgumentException before any
     * JSON can be built.
     */
    init {
        require(appBundle.isNotBlank()) { "appBundle must not be blank" }
        require(sdkVersion.isNotBlank()) { "sdkVersion must not be blank" }
    }

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("appBundle", appBundle)

            // Optional strings are skipped when null or blank, so an appVersion of "  " produces
            // no appVersion key rather than an empty value.
            appVersion?.takeIf { it.isNotBlank() }?.let { put("appVersion", it) }
            appBuildNumber?.takeIf { it.isNotBlank() }?.let { put("appBuildNumber", it) }
            appDistribution?.takeIf { it.isNotBlank() }?.let { put("appDistribution", it) }

            put("sdkVersion", sdkVersion)
            pluginVersion?.takeIf { it.isNotBlank() }?.let { put("pluginVersion", it) }

            // These four are written as given, even when blank, because init does not check them.
            put("deviceOS", deviceOS)
            put("osVersion", osVersion)
            put("deviceMake", deviceMake)
            put("deviceModel", deviceModel)

            deviceType?.takeIf { it.isNotBlank() }?.let { put("deviceType", it) }
            deviceLanguage?.takeIf { it.isNotBlank() }?.let { put("deviceLanguage", it) }
            deviceUA?.takeIf { it.isNotBlank() }?.let { put("deviceUA", it) }

            // Numeric and boolean fields are only null-checked, so zero or false is still written;
            // a deviceScreenW of 0 gives "deviceScreenW": 0.
            deviceScreenW?.let { put("deviceScreenW", it) }
            deviceScreenH?.let { put("deviceScreenH", it) }
            devicePPI?.let { put("devicePPI", it) }
            // org.json's JSONObject.put throws JSONException for a NaN or infinite Double.
            screenScale?.let { put("screenScale", it) }

            deviceConnectionType?.let { put("deviceConnectionType", it) }
            deviceCarrier?.takeIf { it.isNotBlank() }?.let { put("deviceCarrier", it) }
            isVirtualDevice?.let { put("isVirtualDevice", it) }

            androidApiLevel?.let { put("androidApiLevel", it) }
            androidWebViewVersion?.takeIf { it.isNotBlank() }?.let { put("androidWebViewVersion", it) }

            geoUtcoffset?.let { put("geoUtcoffset", it) }

            appUptimeMs?.let { put("appUptimeMs", it) }
            appUptimeWallMs?.let { put("appUptimeWallMs", it) }
        }
    }

    /**
     * A new JSONObject is built on each call and rendered compactly, with no indentation.
     */
    fun toJsonString(): String = toJson().toString()
}
