package io.cloudx.sdk.internal.httpclient

/**
 * Outcome of one resolver's lookup of a host. [wireValue] is the lowercase string sent for each
 * outcome.
 */
enum class ResolveOutcome(val wireValue: String) {
    /** The resolver returned at least one address. */
    ANSWERED("answered"),

    /** The resolver reported that the host does not exist, or returned no addresses. */
    NXDOMAIN("nxdomain"),

    /** The lookup did not finish within its budget. */
    TIMEOUT("timeout"),

    /** The lookup failed for another reason. */
    FAILED("failed"),

    /** The resolver is not available on this device. */
    UNAVAILABLE("unavailable"),
}
