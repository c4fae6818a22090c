package io.cloudx.sdk.internal.telemetry

/**
 * Why a bid was not served, reported with loss events. [code] is the OpenRTB loss reason code.
 */
enum class LossReason(val code: Int) {
    /** The bid could not be loaded or shown because of an error on the SDK side. */
    INTERNAL_ERROR(1),

    /** Another bid won the auction. */
    LOST_TO_HIGHER_BID(102),
}
