package io.cloudx.sdk.internal.tracker.winloss

/**
 * Bid lifecycle point a win/loss event reports. [code] is the value sent in the payload.
 */
internal enum class BidLifecycleEvent(val code: String) {
    /**
     * Codes are sent as they are; renaming the constants leaves payloads unchanged.
     */
    WIN("win"),
    LOSS("loss"),
}
