package io.cloudx.sdk.internal.tracker.crash

/**
 * Listens SDK crashes and calls reportCrash callback, then calls to original handler.
 */
class SdkCrashHandler(
    private val originalHandler: Thread.UncaughtExceptionHandler?,
    private val reportCrash: (Thread, Throwable) -> Unit
) : Thread.UncaughtExceptionHandler {

    /**
     * Reports before delegating, because the original handler usually ends the process and nothing
     * after it would run.
     */
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        reportCrash(thread, throwable)
        // With no original handler, the crash is reported and the thread dies without further
        // handling.
        originalHandler?.uncaughtException(thread, throwable)
    }

}
