package io.cloudx.sdk.internal.tracker

/**
 * Events sent by the legacy [EventTracker].
 *
 * @property code Event name sent as the `eventName` query parameter and bulk field.
 * @property pathSegment Path appended to the tracking endpoint, also sent as the bulk `type`.
 */
internal enum class EventType(val code: String, val pathSegment: String) {
    /**
     * Codes are camel case and path segments lower case; both go on the wire, so changing either
     * changes what the endpoint receives.
     */
    SDK_INIT("sdkInit", "sdkinit"),
    BID_REQUEST("bidRequest", "bidreq"),
    IMPRESSION("impression", "imp"),
    CLICK("click", "click"),
    SDK_ERROR("sdkError", "sdkerror"),
    SDK_CRASH("sdkCrash", "sdkcrash"),
    SDK_METRICS("sdkMetrics", "sdkmetrics"),
}
