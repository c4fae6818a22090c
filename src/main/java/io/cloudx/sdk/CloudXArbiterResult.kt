package io.cloudx.sdk

/**
 * Outcome of [CloudX.arbiter]: the winning platform and the [CloudXArbiterBid.id] of the winning
 * bid, or [CloudXArbiterPlatform.NONE] with a null [bidId] when no bid won.
 */
interface CloudXArbiterResult {

    /** Id of this arbiter run. */
    val id: String

    /**
     * Compare with equals, not identity, because platforms are equal by name.
     */
    val platform: CloudXArbiterPlatform

    val platformName: String

    /** [CloudXArbiterBid.id] of the winning bid; null when no bid won. */
    val bidId: String?

    val extras: Map<String, String>
}
