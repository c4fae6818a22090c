/*
 * Holds the version and compatibility values that one mediator's metadata provider reports, plus
 * its extras bundle.
 */
package io.cloudx.sdk.internal.mediator

import android.os.Bundle

internal data class MediatorMetadata(
    val mediatorName: String,
    val mediatorVersion: String,
    val mediatorSdkVersion: String,
    val minimumSdkVersion: String,
    val minimumSdkVersionCode: Int,
    val mediatorApiVersion: Int,
    val extras: Bundle,
)
