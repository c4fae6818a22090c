/*
 * Loads a Kotlin object by class name through reflection and logs what happened. loadInstance
 * separates an absent class, returned as null, from failures, returned as a Failure with a short
 * reason and cause. load reduces both to null for callers. It logs absence at debug level and
 * failures at error level together with their cause.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

internal object MediatorObjectLoader {

    /**
     * Callers only ever receive the instance or null, so the logs are the only place that tells
     * "not installed" apart from "broken".
     */
    fun load(className: String, logger: CloudXLogger): Any? =
        when (val result = loadInstance(className)) {
            null -> {
                logger.d("Mediator object not found: $className")
                null
            }
            is CXResult.Success -> result.value
            is CXResult.Failure -> {
                val error = result.error
                logger.e("Mediator object ${error.message}: $className", error.cause)
                null
            }
        }

    // Reads the static INSTANCE field of a Kotlin object; returns null when the class is absent.
    private fun loadInstance(className: String): CXResult<Any>? =
        try {
            // Class.forName also initializes the class, so an exception in a static initializer
            // shows up as ExceptionInInitializerError, which the LinkageError clause catches.
            val klass = Class.forName(className)
            // get(null) reads a static field. If INSTANCE is not static, get(null) throws
            // NullPointerException, which ends in the "unexpected failure" branch.
            val instance = klass
                .getField("INSTANCE")
                .get(null)
                ?: return CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure(
                    message = "null INSTANCE",
                )
            instance.toSuccess()
        } catch (_: ClassNotFoundException) {
            null
        } catch (error: LinkageError) {
            CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure(
                message = "link failure",
                cause = error,
            )
        } catch (error: NoSuchFieldException) {
            CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure(
                message = "missing INSTANCE field",
                cause = error,
            )
        } catch (error: Exception) {
            CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure(
                message = "unexpected failure",
                cause = error,
            )
        }
}
