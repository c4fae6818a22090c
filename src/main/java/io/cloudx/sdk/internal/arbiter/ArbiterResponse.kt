/*
 * Holds the arbiter's decision: chosen platform and name, optional bid id, extras.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterPlatform

internal data class ArbiterResponse(
    val platform: CloudXArbiterPlatform,
    val platformName: String,
    val bidId: String?,
    val extras: Map<String, String>,
)
