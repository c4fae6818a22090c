package io.cloudx.sdk.internal.httpclient

/**
 * Every strategy counts the first call as an attempt, so maxAttempts is always at least one.
 */
sealed class RetryStrategy {

    abstract val maxAttempts: Int

    object None : RetryStrategy() {
        override val maxAttempts: Int get() = 1
    }

    data class Constant(
        val maxRetries: Int,
        val delayMs: Long = 1000,
        val randomizationMs: Long = 1000
    ) : RetryStrategy() {
        init {
            require(maxRetries >= 0) { "maxRetries must be >= 0" }
        }

        /**
         * Example: maxRetries 3 gives 4 attempts; zero retries behaves like None.
         */
        override val maxAttempts: Int get() = maxRetries + 1
    }

    data class Exponential(
        val maxRetries: Int,
        val baseDelayMs: Long = 1000,
        val maxDelayMs: Long = 30_000
    ) : RetryStrategy() {
        init {
            require(maxRetries >= 0) { "maxRetries must be >= 0" }
        }

        override val maxAttempts: Int get() = maxRetries + 1
    }
}
