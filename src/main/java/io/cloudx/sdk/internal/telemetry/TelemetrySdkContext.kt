/*
 * Gathers app, device and SDK identity for telemetry and flattens it into one JSON object. The
 * companion factory builds an instance from AppInfo and DeviceInfo plus caller-supplied
 * identifiers, fixing the OS name to "Android" and leaving the country null. toJson then always
 * writes appBundle, sdkVersion, device name, type, OS, IFA and the virtual flag, and drops the
 * other fields when they are empty, so readers must handle missing keys.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.deviceinfo.DeviceInfo
import org.json.JSONObject

/**
 * Structured SDK context attached to telemetry events.
 */
internal data class TelemetrySdkContext(
    val appBundle: String,
    val appVersion: String,
    val appBuildNumber: String,
    val sdkVersion: String,
    val pluginVersion: String?,
    val deviceOS: String,
    val deviceCountry: String?,
    val deviceName: String,
    val deviceType: String,
    val osVersion: String,
    val deviceIFA: String,
    val deviceIFV: String?,
    val deviceLanguage: String?,
    val screenScale: Float,
    val isVirtualDevice: Boolean,
    val androidApiLevel: Int,
    val appDistribution: String?,
) {
    /** Serialises to a flat JSON object; blank optional values and non-positive numbers are omitted. */
    fun toJson(): JSONObject = JSONObject().apply {
        // appBundle is written even when blank, unlike appVersion and appBuildNumber below, so
        // this key is always present.
        put("appBundle", appBundle)
        if (appVersion.isNotBlank()) put("appVersion", appVersion)
        if (appBuildNumber.isNotBlank()) put("appBuildNumber", appBuildNumber)
        put("sdkVersion", sdkVersion)
        pluginVersion?.takeIf { it.isNotBlank() }?.let { put("pluginVersion", it) }
        put("deviceOS", deviceOS)
        deviceCountry?.takeIf { it.isNotBlank() }?.let { put("deviceCountry", it) }
        put("deviceName", deviceName)
        put("deviceType", deviceType)
        put("osVersion", osVersion)
        put("deviceIFA", deviceIFA)
        deviceIFV?.takeIf { it.isNotBlank() }?.let { put("deviceIFV", it) }
        deviceLanguage?.takeIf { it.isNotBlank() }?.let { put("deviceLanguage", it) }
        // A density of zero or below counts as unknown and is left out; otherwise the Float is
        // widened, e.g. 2.75f is written as 2.75.
        if (screenScale > 0f) put("screenScale", screenScale.toDouble())
        put("isVirtualDevice", isVirtualDevice)
        // An API level of 0 counts as missing, so no androidApiLevel key is written.
        if (androidApiLevel > 0) put("androidApiLevel", androidApiLevel)
        appDistribution?.takeIf { it.isNotBlank() }?.let { put("appDistribution", it) }
    }

    companion object {
        /**
         * deviceName joins manufacturer and model with a space, e.g. "Acme" and "X1" give "Acme
         * X1". appSetId becomes deviceIFV, and deviceCountry is always null here, so toJson never
         * writes deviceCountry for instances built by this factory.
         */
        fun create(
            appInfo: AppInfo,
            deviceInfo: DeviceInfo,
            advertisingId: String,
            sdkVersion: String,
            pluginVersion: String?,
            appSetId: String?,
            isVirtualDevice: Boolean,
            appDistribution: String?,
        ): TelemetrySdkContext = TelemetrySdkContext(
            appBundle = appInfo.packageName,
            appVersion = appInfo.appVersion,
            appBuildNumber = appInfo.versionCode,
            sdkVersion = sdkVersion,
            pluginVersion = pluginVersion,
            deviceOS = "Android",
            deviceCountry = null,
            deviceName = "${deviceInfo.manufacturer} ${deviceInfo.model}",
            deviceType = if (deviceInfo.isTablet) "tablet" else "phone",
            osVersion = deviceInfo.osVersion,
            deviceIFA = advertisingId,
            deviceIFV = appSetId,
            deviceLanguage = deviceInfo.language,
            screenScale = deviceInfo.screenDensity,
            isVirtualDevice = isVirtualDevice,
            androidApiLevel = deviceInfo.apiLevel,
            appDistribution = appDistribution,
        )
    }
}
