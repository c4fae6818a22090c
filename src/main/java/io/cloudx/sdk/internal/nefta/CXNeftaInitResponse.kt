/*
 * Carries the nuid value returned by the init handshake.
 */
package io.cloudx.sdk.internal.nefta

internal data class CXNeftaInitResponse(
    val nuid: String,
)
