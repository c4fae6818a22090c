@file:JvmName("ConnectionInfoKt")

package io.cloudx.sdk.internal.connectioninfo

/**
 * Converts this [ConnectionType] to its OpenRTB connection type code.
 *
 * @return The OpenRTB connection type integer code:
 * - 0: Unknown (Unknown or null)
 * - 1: Ethernet
 * - 2: WiFi
 * - 3: Cellular (unknown generation)
 * - 4: Cellular 2G
 * - 5: Cellular 3G
 * - 6: Cellular 4G
 * - 7: Cellular 5G
 */
internal fun ConnectionType?.toOrtbConnectionType(): Int {
    return when (this) {
        // A null receiver maps to 0 like Unknown, so callers can pass a missing ConnectionInfo's
        // type directly.
        null, ConnectionType.Unknown -> 0
        ConnectionType.Ethernet -> 1
        ConnectionType.WIFI -> 2
        ConnectionType.MobileUnknown -> 3
        ConnectionType.Mobile2g -> 4
        ConnectionType.Mobile3g -> 5
        ConnectionType.Mobile4g -> 6
        ConnectionType.Mobile5g -> 7
    }
}
