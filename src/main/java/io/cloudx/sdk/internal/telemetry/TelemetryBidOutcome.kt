/*
 * Pairs a bid's payload string with how that bid ended. Each outcome carries the wire string used
 * to name it.
 */
package io.cloudx.sdk.internal.telemetry

/**
 * Telemetry-only model of a bid attempt.
 */
internal data class TelemetryBidOutcome(
    val bidPayload: String,
    val outcome: Outcome
) {
    internal enum class Outcome(val wire: String) {
        SERVED("served"),
        LOADED_NOT_SHOWN("loadedNotShown"),
        FAILED_LOAD("failedLoad"),
        FAILED_RENDER("failedRender")
    }
}
