/*
 * Bid tagged CloudXArbiterPlatform.PUBMATIC, carrying price and an optional partnerName.
 */
package io.cloudx.sdk

class PubMaticBid(
    val price: Double,
    val partnerName: String?,
    extras: Map<String, String>,
) : CloudXArbiterBid(
    platform = CloudXArbiterPlatform.PUBMATIC,
    extras = extras,
)
