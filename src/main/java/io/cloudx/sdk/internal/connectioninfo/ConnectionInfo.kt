/*
 * Holds the detected network connection type as a single value.
 */
package io.cloudx.sdk.internal.connectioninfo

internal data class ConnectionInfo(
    val type: ConnectionType,
)
