package io.cloudx.sdk.internal.deviceinfo

/**
 * Represents static device information collected once per process.
 *
 * @property manufacturer The manufacturer of the device
 * @property model The model of the device
 * @property hwVersion The hardware version
 * @property isTablet True if device is tablet, false otherwise
 * @property os The operating system (always "android")
 * @property osVersion Android OS version
 * @property apiLevel Android API level
 * @property language The language tag (e.g., "en-US", "es-ES")
 * @property mobileCarrier The mobile carrier name
 * @property mccmnc Mobile carrier code (MCC-MNC format)
 * @property screenDensity The screen density (pixels per dp unit)
 */
internal data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val hwVersion: String,
    val isTablet: Boolean,
    val os: String,
    val osVersion: String,
    val apiLevel: Int,
    val language: String,
    val mobileCarrier: String,
    val mccmnc: String,
    val screenDensity: Float
)

// OpenRTB device type: 5 = tablet, 4 = phone
internal fun DeviceInfo.toOrtbDeviceType(): Int = if (isTablet) 5 else 4
