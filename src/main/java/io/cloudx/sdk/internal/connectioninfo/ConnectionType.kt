/*
 * Sorts the device's connection into one of eight kinds, and turns a TelephonyManager network-type
 * constant into a cellular generation through a single `when` in the companion.
 */
package io.cloudx.sdk.internal.connectioninfo

import android.telephony.TelephonyManager

/**
 * Kind of the active network connection; see [toOrtbConnectionType] for the OpenRTB codes.
 */
internal enum class ConnectionType {
    /**
     * `fromNetworkType` never returns Unknown, Ethernet or WIFI; it yields only the Mobile*
     * values, so the non-cellular kinds must be chosen by the caller.
     */
    Unknown,
    Ethernet,
    WIFI,
    MobileUnknown,
    Mobile2g,
    Mobile3g,
    Mobile4g,
    Mobile5g;

    companion object {
        /**
         * Maps a [TelephonyManager] `NETWORK_TYPE_*` value to its cellular generation; types with no
         * known generation (including `NETWORK_TYPE_UNKNOWN`) give [MobileUnknown].
         */
        fun fromNetworkType(networkType: Int): ConnectionType = when (networkType) {
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN,
            TelephonyManager.NETWORK_TYPE_GSM -> Mobile2g

            // HSPA+ (HSPAP) and the EVDO variants count as 3G here; for example,
            // NETWORK_TYPE_HSPAP gives Mobile3g.
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> Mobile3g

            // IWLAN is grouped with LTE, so it reports Mobile4g.
            TelephonyManager.NETWORK_TYPE_LTE,
            TelephonyManager.NETWORK_TYPE_IWLAN -> Mobile4g

            TelephonyManager.NETWORK_TYPE_NR -> Mobile5g

            else -> MobileUnknown
        }
    }
}
