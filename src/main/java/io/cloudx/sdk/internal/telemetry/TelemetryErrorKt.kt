@file:JvmName("TelemetryErrorKt")

package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError

/** Converts a [CloudXError] to a [TelemetryError] suitable for metric reporting. */
internal fun CloudXError.toTelemetryError() =
    TelemetryError(code.code, message, cause?.toString())
