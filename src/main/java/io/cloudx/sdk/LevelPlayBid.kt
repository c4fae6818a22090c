/*
 * Bid tagged CloudXArbiterPlatform.LEVELPLAY whose precision is free text, not a
 * CloudXArbiterPrecision.
 */
package io.cloudx.sdk

class LevelPlayBid(
    val networkName: String,
    val revenue: Double,
    val precision: String,
    extras: Map<String, String>,
) : CloudXArbiterBid(
    platform = CloudXArbiterPlatform.LEVELPLAY,
    extras = extras,
)
