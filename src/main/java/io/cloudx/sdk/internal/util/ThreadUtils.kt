/*
 * Builds coroutine scopes that all pair a SupervisorJob and a chosen dispatcher with a handler
 * that logs uncaught errors under a tag and reports them to telemetry when an SDK instance exists.
 * runOnMain runs a block at once on the main thread, or otherwise posts it to a lazily made
 * main-looper Handler.
 */
package io.cloudx.sdk.internal.util

import android.os.Handler
import android.os.Looper
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object ThreadUtils {

    /**
     * The default dispatcher used by [createMainScope].
     */
    val MainDispatcher: CoroutineDispatcher = Dispatchers.Main

    val MainImmediateDispatcher: CoroutineDispatcher by lazy { Dispatchers.Main.immediate }

    val IODispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Creates a supervised scope whose uncaught exceptions are logged under [tag]
     * and reported to telemetry when the SDK is available.
     */
    internal fun createScope(
        tag: String,
        dispatcher: CoroutineDispatcher = MainDispatcher,
    ): CoroutineScope {
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            CXLogger.e(tag, "Uncaught coroutine exception", throwable)
            // A null message falls back to the exception's simple class name.
            val msg = "Uncaught coroutine exception in $tag: ${throwable.message ?: throwable::class.simpleName}"
            val stackTrace = throwable.stackTraceToString()
            // runCatching keeps a telemetry failure from escaping the handler.
            runCatching {
                CXSdk.instanceOrNull?.sdkContext?.eventTelemetryTracker?.trackError(msg, stackTrace)
            }
        }
        // SupervisorJob lets one failing child end without cancelling its siblings or the scope.
        return CoroutineScope(SupervisorJob() + dispatcher + exceptionHandler)
    }

    fun createMainScope(tag: String): CoroutineScope = createScope(tag, MainDispatcher)

    fun createMainImmediateScope(tag: String): CoroutineScope = createScope(tag, MainImmediateDispatcher)

    fun createIOScope(tag: String): CoroutineScope = createScope(tag, IODispatcher)

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            // A posted block runs later, after runOnMain has returned.
            mainHandler.post(block)
        }
    }
}
