package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError

/**
 * Represents the result of an operation that can either succeed or fail with a [CloudXError].
 *
 * This sealed class provides a functional approach to error handling, allowing
 * for a clear separation between successful results and errors.
 *
 * @param R The type of the result value on success.
 */
sealed class CXResult<out R> {
    /**
     * Represents a successful operation.
     *
     * @param value The result value of the successful operation.
     */
    data class Success<out R>(val value: R) : CXResult<R>()

    /**
     * Represents a failed operation.
     *
     * @param error The error that occurred during the operation.
     */
    data class Failure(val error: CloudXError) : CXResult<Nothing>()

    /**
     * Checks if this result represents a success.
     *
     * @return `true` if this is a [Success], `false` otherwise.
     */
    val isSuccess: Boolean get() = this is Success

    /**
     * Checks if this result represents a failure.
     *
     * @return `true` if this is a [Failure], `false` otherwise.
     */
    val isFailure: Boolean get() = this is Failure

    /**
     * Handles both success and failure cases with the given functions.
     *
     * @param onSuccess Function to handle the success case with the result value.
     * @param onFailure Function to handle the failure case with the error.
     */
    inline fun handle(onSuccess: (R) -> Unit, onFailure: (CloudXError) -> Unit) {
        // The `when` over a sealed class is exhaustive, so adding a subclass forces every branch
        // here to be updated.
        when (this) {
            is Success -> onSuccess(value)
            is Failure -> onFailure(error)
        }
    }

    /**
     * Transforms this result into a single value by applying the appropriate function.
     *
     * @param onSuccess Function to transform the success value.
     * @param onFailure Function to transform the failure error.
     * @return The transformed value.
     */
    inline fun <T> fold(onSuccess: (R) -> T, onFailure: (CloudXError) -> T): T {
        return when (this) {
            is Success -> onSuccess(value)
            is Failure -> onFailure(error)
        }
    }

    /**
     * Performs the given action if this result is a success.
     *
     * @param action Function to execute with the success value.
     * @return This [CXResult] instance.
     */
    inline fun onSuccess(action: (R) -> Unit): CXResult<R> {
        // Returns the same instance, so calls can be chained, for example `r.onSuccess { a
        // }.onFailure { b }`.
        if (this is Success) action(value)
        return this
    }

    /**
     * Performs the given action if this result is a failure.
     *
     * @param action Function to execute with the error.
     * @return This [CXResult] instance.
     */
    inline fun onFailure(action: (CloudXError) -> Unit): CXResult<R> {
        if (this is Failure) action(error)
        return this
    }

    /**
     * Maps the success value to a new value using the given transform function.
     *
     * @param transform Function to transform the success value.
     * @return A new [CXResult] with the transformed value on success, or the same failure.
     */
    inline fun <T> map(transform: (R) -> T): CXResult<T> {
        // A Failure is returned as is: `CXResult<Nothing>` is a subtype of any `CXResult<T>`, so
        // no copy is needed.
        return when (this) {
            is Success -> Success(transform(value))
            is Failure -> this
        }
    }

    /**
     * Maps the success value to a new [CXResult] using the given transform function.
     * If the mapping function returns a [Failure], it will be returned.
     *
     * @param transform Function to transform the success value into another [CXResult].
     * @return [CXResult] with a transformed value on success, or the same failure.
     */
    inline fun <T> flatMap(transform: (R) -> CXResult<T>): CXResult<T> {
        // Unlike map, the transform may itself fail, and that Failure is returned instead of being
        // wrapped.
        return when (this) {
            is Success -> transform(value)
            is Failure -> this
        }
    }

    /**
     * Returns the enclosed value if this is a [Success], or throws an [IllegalStateException] if this is a [Failure].
     *
     * @throws IllegalStateException if this is a [Failure].
     * @return The enclosed success value.
     */
    fun requireSuccess(): R {
        // Only for callers that have already checked isSuccess, because a Failure becomes an
        // exception here.
        return when (this) {
            is Success -> value
            is Failure -> throw IllegalStateException("Expected Success but was Failure: $error")
        }
    }

    /**
     * Returns the enclosed error if this is a [Failure], or throws an [IllegalStateException] if this is a [Success].
     *
     * @throws IllegalStateException if this is a [Success].
     * @return The enclosed error.
     */
    fun requireFailure(): CloudXError {
        // The message includes the success value's string form, so it may print a large value.
        return when (this) {
            is Failure -> error
            is Success -> throw IllegalStateException("Expected Failure but was Success: $value")
        }
    }

    /**
     * Returns the enclosed value if this is a [Success], or null if this is a [Failure].
     *
     * @return The enclosed success value or `null`.
     */
    fun successOrNull(): R? {
        // If R is nullable, a Success holding null also yields null, so null does not mean
        // Failure.
        return when (this) {
            is Success -> value
            is Failure -> null
        }
    }

    /**
     * Returns the enclosed error if this is a [Failure], or null if this is a [Success].
     *
     * @return The enclosed error or `null`.
     */
    fun failureOrNull(): CloudXError? {
        // Never null for a Failure, because its error property is non-nullable.
        return when (this) {
            is Success -> null
            is Failure -> error
        }
    }
}
