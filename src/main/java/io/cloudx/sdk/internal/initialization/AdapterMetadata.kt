/*
 * Describes one adapter: its network, version strings, integer minimum-SDK and API-version codes,
 * and extra values.
 */
package io.cloudx.sdk.internal.initialization

import android.os.Bundle

import io.cloudx.sdk.internal.AdNetwork

internal data class AdapterMetadata(
    val network: AdNetwork,
    val adapterVersion: String,
    val networkSdkVersion: String,
    val minimumSdkVersion: String,
    val minimumSdkVersionCode: Int,
    val adapterApiVersion: Int,
    val extras: Bundle,
)
