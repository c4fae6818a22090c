package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

/**
 * Looks up an adapter object by FQCN through its JVM `INSTANCE` field and
 * returns it as [T]. The cast is unchecked.
 */
internal object AdapterObjectLoader {
    
    /**
     * Resolve [className] to an object instance.
     *
     * @param className Fully-qualified Kotlin `object` name to load.
     * @param logger Logger used to emit resolver diagnostics.
     * @param tracker Optional telemetry tracker for resolver failures.
     * @return Instance, null when the class is absent, or null when a
     *   linkage/resolution failure is detected.
     */
    fun <T : Any> load(
        className: String,
        logger: CloudXLogger,
        tracker: MetricsTelemetryTracker? = null
    ): T? =
        when (val resolution = loadInstance<T>(className)) {
            // Absent adapters are expected, so they are logged at debug level with no telemetry.
            null -> {
                logger.d("Adapter object not found: $className")
                null
            }
            is CXResult.Success -> resolution.value
            is CXResult.Failure -> {
                // Failures are logged at error level with the cause so that a broken adapter can
                // be told apart from a missing one.
                logger.e(
                    "Adapter object ${resolution.error.message}: $className",
                    resolution.error.cause
                )
                // Telemetry is sent only when a tracker is supplied, and the caller still receives
                // null, the same as for an absent adapter.
                tracker?.track(
                    discoveryFailure(
                        className = className,
                        message = resolution.error.message,
                        cause = resolution.error.cause?.toString()
                    )
                )
                null
            }
        }
    
    /**
     * Resolve [className] and return null only when the class is absent.
     * A missing `INSTANCE` field, a null instance and any linkage/reflection
     * failure are reported as failures instead.
     */
    private fun <T : Any> loadInstance(className: String): CXResult<T>? =
        try {
            // Kotlin compiles an `object` to a class with a static `INSTANCE` field, so
            // `get(null)` reads it without creating an instance; loading the class may run its
            // static initializer.
            Class.forName(className)
                .getField("INSTANCE")
                .get(null)
                ?.let { instance ->
                    @Suppress("UNCHECKED_CAST")
                    (instance as T).toSuccess()
                } ?: CloudXErrorCode.INTERNAL_ERROR.toFailure("null INSTANCE")
        } catch (e: LinkageError) {
            // LinkageError is caught before the Exception branches because it is an Error, so a
            // class that exists but fails to link or initialize is reported instead of escaping
            // the loader.
            CloudXErrorCode.INTERNAL_ERROR.toFailure("link failure", e)
        } catch (_: ClassNotFoundException) {
            // ClassNotFoundException alone yields null, so an adapter left out of the build counts
            // as absent and is not reported as an error.
            null
        } catch (e: NoSuchFieldException) {
            // The class exists but is not a Kotlin `object`, so this counts as a failure and not
            // as an absent adapter.
            CloudXErrorCode.INTERNAL_ERROR.toFailure("missing INSTANCE field", e)
        } catch (e: Exception) {
            // Reflection exceptions (IllegalAccessException,
            // InvocationTargetException, etc.) mean the class exists but
            // cannot be used, so they are reported rather than treated as
            // an absent adapter.
            CloudXErrorCode.INTERNAL_ERROR.toFailure("unexpected failure", e)
        }
    
    /**
     * Build telemetry for an adapter object that could not be loaded.
     */
    private fun discoveryFailure(
        className: String,
        message: String,
        cause: String?,
    ): TelemetryMetric.AdapterDiscoveryFailure =
        TelemetryMetric.AdapterDiscoveryFailure(
            className = className,
            error = TelemetryError(
                errorCode = CloudXErrorCode.INTERNAL_ERROR.code,
                errorMessage = message,
                errorCause = cause
            )
        )
    
}
