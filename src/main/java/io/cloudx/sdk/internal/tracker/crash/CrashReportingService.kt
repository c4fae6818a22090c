package io.cloudx.sdk.internal.tracker.crash

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker

/**
 * Installs the process-wide [SdkCrashHandler] that caches SDK crashes through [crashTracker], and
 * sends the crash cached by an earlier launch.
 *
 * Only crashes whose stack trace (or a cause's) passes through the SDK's packages are cached; any
 * other crash is left to the app's original handler alone.
 */
internal class CrashReportingService(
    private val crashTracker: CrashTelemetryTracker,
) {
    private val logger = CXLogger.forComponent("CrashReportingService")

    /**
     * Installs the handler once per process; a later call (for example after re-initialization)
     * only points the installed handler at this service's tracker.
     */
    fun registerSdkCrashHandler() {
        // The lock makes the check and the install one step, so two concurrent calls cannot both
        // wrap the default handler.
        synchronized(lock) {
            // Set before the installed check, so a later registration redirects crashes to the
            // newest tracker.
            activeTracker = crashTracker
            if (installed) return
            val original = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(
                SdkCrashHandler(original) { _, throwable -> reportCrash(throwable) }
            )
            installed = true
        }
        logger.d("SDK crash handler registered")
    }

    fun sendPendingCrash() {
        crashTracker.sendPendingCrash()
    }

    companion object {
        private const val SDK_PACKAGE_PREFIX = "io.cloudx."

        private val lock = Any()

        /**
         * Companion state is shared by all service instances, so a new service never installs a
         * second handler.
         */
        @Volatile
        private var installed = false

        @Volatile
        private var activeTracker: CrashTelemetryTracker? = null

        private fun reportCrash(throwable: Throwable) {
            if (!throwable.involvesSdk()) return
            // Reporting must never throw out of the crash handler, or the original handler would
            // not run.
            runCatching {
                activeTracker?.cacheCrash(
                    message = throwable.message ?: throwable.javaClass.name,
                    stackTrace = throwable.stackTraceToString(),
                )
            }
        }

        /**
         * Walks the cause chain; takeIf ends it at a throwable that is its own cause, which would
         * otherwise repeat forever.
         */
        private fun Throwable.involvesSdk(): Boolean =
            generateSequence(this) { it.cause?.takeIf { cause -> cause !== it } }
                .any { t -> t.stackTrace.any { it.className.startsWith(SDK_PACKAGE_PREFIX) } }
    }
}
