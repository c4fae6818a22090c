package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent

/**
 * Maps a pending telemetry event to its JSON line.
 */
internal object PendingTelemetryEventJsonLine : (PendingTelemetryEvent) -> String {
    /**
     * Exists so the mapping can be passed where a plain function value is expected.
     */
    override fun invoke(event: PendingTelemetryEvent): String = event.toJsonLine()
}
