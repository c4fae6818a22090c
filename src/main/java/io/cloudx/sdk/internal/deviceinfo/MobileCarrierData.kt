package io.cloudx.sdk.internal.deviceinfo

/**
 * Mobile carrier information.
 *
 * @property carrier Network operator name (e.g., "Verizon", "AT&T", or empty string if unknown)
 * @property mccmnc Mobile carrier code in format "MCC-MNC" (or empty string if unknown)
 */
internal data class MobileCarrierData(
    val carrier: String,
    val mccmnc: String
)
