/*
 * Wraps calls into third-party mediator adapters so that load, show, readiness and teardown turn
 * thrown exceptions and linkage errors into CloudX failures or log entries instead of letting them
 * escape. Load and show check the destroyed state before and after dispatching to the required
 * thread. Load turns the adapter's success and error callbacks into one suspending result.
 * Teardown runs at most once per AtomicBoolean, and it clears the listener before destroying.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.mediator.CloudXMediatorThreadRequirement
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun <T> runMediatorLoad(
    isDestroyed: () -> Boolean,
    requirement: () -> CloudXMediatorThreadRequirement,
    start: ((T) -> Unit, (CloudXError) -> Unit) -> Unit,
): CXResult<T> {
    // Checking before dispatch avoids a thread switch for a wrapper that is already destroyed.
    if (isDestroyed()) return destroyedMediatorFailure()

    return try {
        dispatchMediatorOperation(requirement()) {
            // This is checked again on the target thread because destroy may have run while the
            // dispatch was pending.
            if (isDestroyed()) return@dispatchMediatorOperation destroyedMediatorFailure()
            awaitMediatorResult("load", start)
        }
    } catch (failure: CancellationException) {
        // Rethrows if the calling coroutine itself was cancelled.
        coroutineContext.ensureActive()
        // When the caller is still active, the cancellation came from inside the mediator call, so
        // it is reported as a load failure instead of cancelling the caller.
        failure.toMediatorFailure("load")
    } catch (failure: LinkageError) {
        failure.toMediatorFailure("load")
    } catch (failure: Exception) {
        failure.toMediatorFailure("load")
    }
}

internal suspend fun runMediatorShow(
    isDestroyed: () -> Boolean,
    requirement: () -> CloudXMediatorThreadRequirement,
    show: () -> Unit,
): CXResult<Unit> {
    if (isDestroyed()) return destroyedMediatorFailure()

    return try {
        dispatchMediatorOperation(requirement()) {
            if (isDestroyed()) return@dispatchMediatorOperation destroyedMediatorFailure()
            show()
            // Success means only that show() returned without throwing; later show outcomes are
            // not awaited here.
            Unit.toSuccess()
        }
    } catch (failure: CancellationException) {
        // Rethrows if the calling coroutine itself was cancelled.
        coroutineContext.ensureActive()
        failure.toMediatorFailure("show")
    } catch (failure: LinkageError) {
        failure.toMediatorFailure("show")
    } catch (failure: Exception) {
        failure.toMediatorFailure("show")
    }
}

/**
 * The start lambda receives the success and error callbacks, and a synchronous throw from start
 * also completes the continuation.
 */
private suspend fun <T> awaitMediatorResult(
    operation: String,
    start: ((T) -> Unit, (CloudXError) -> Unit) -> Unit,
): CXResult<T> = suspendCancellableCoroutine { continuation ->
    // Only the first callback from the mediator resumes the continuation.
    val completed = AtomicBoolean(false)
    fun complete(result: CXResult<T>) {
        // compareAndSet makes a second callback, or a callback after a synchronous throw, a no-op,
        // since resuming a continuation twice throws IllegalStateException.
        if (completed.compareAndSet(false, true)) {
            continuation.resumeWith(Result.success(result))
        }
    }

    try {
        start({ value -> complete(value.toSuccess()) }) { error ->
            complete(error.toFailure())
        }
    } catch (failure: LinkageError) {
        complete(failure.toMediatorFailure(operation))
    } catch (failure: Exception) {
        complete(failure.toMediatorFailure(operation))
    }
}

private fun Throwable.toMediatorFailure(operation: String): CXResult.Failure =
    toMediatorError(operation).toFailure()

private fun Throwable.toMediatorError(operation: String): CloudXError =
    toCloudXError(
        CloudXErrorCode.MEDIATOR_INTERNAL_ERROR,
        "Mediator $operation threw: ${message ?: javaClass.simpleName}",
        this,
    )

private fun destroyedMediatorFailure(): CXResult.Failure =
    CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure("Mediator wrapper destroyed")

/**
 * This returns null when block completes normally, and otherwise returns the converted error for
 * the caller to log.
 */
private inline fun mediatorErrorOrNull(
    operation: String,
    block: () -> Unit,
): CloudXError? =
    try {
        block()
        null
    } catch (failure: LinkageError) {
        failure.toMediatorError(operation)
    } catch (failure: Exception) {
        failure.toMediatorError(operation)
    }

private inline fun CloudXLogger.runMediatorSafely(
    operation: String,
    block: () -> Unit,
) {
    mediatorErrorOrNull(operation, block)?.let { error ->
        e(error.formattedMessage, error.cause)
    }
}

/**
 * A throw from isReady reads as not ready and is logged rather than propagated.
 */
internal fun readMediatorReadiness(
    logger: CloudXLogger,
    isDestroyed: () -> Boolean,
    isReady: () -> Boolean,
): Boolean {
    if (isDestroyed()) return false

    return try {
        isReady()
    } catch (failure: LinkageError) {
        logger.e("Failed to read mediator readiness", failure)
        false
    } catch (failure: Exception) {
        logger.e("Failed to read mediator readiness", failure)
        false
    }
}

internal fun destroyMediatorOnce(
    destroyed: AtomicBoolean,
    logger: CloudXLogger,
    clearListener: () -> Unit,
    destroy: () -> Unit,
) {
    // Only the first caller wins the flag. A failure in clearing the listener is logged and does
    // not skip destroy.
    if (destroyed.compareAndSet(false, true)) {
        logger.runMediatorSafely("clear listener", clearListener)
        logger.runMediatorSafely("destroy", destroy)
    }
}
