package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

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

/**
 * HTTP-specific retry strategy for transient failures.
 *
 * This strategy retries on:
 * - [IOException] (network errors; [InterruptedIOException] is rethrown immediately)
 * - HTTP 5xx (server errors)
 * - HTTP 429 (rate limit)
 * - HTTP 408 (request timeout)
 *
 * Does NOT retry on:
 * - HTTP 4xx (client errors) except 429 and 408
 * - HTTP 2xx/3xx (success/redirect)
 *
 * @see executeWithRetry
 */
private val logger = CXLogger.forComponent("HttpRetry")

/**
 * Execute HTTP request with retry strategy.
 *
 * Retries up to [RetryStrategy.maxAttempts] times on transient failures.
 * Returns response for successful status codes (2xx, 3xx, 4xx except 429/408).
 * Throws [IOException] after all retries exhausted.
 *
 * @param request The HTTP request to execute
 * @param strategy Retry strategy (use [RetryStrategy.None] for single attempt)
 * @param timeoutMs Per-attempt timeout in milliseconds (null = use client defaults)
 * @return Response object (caller must close!)
 * @throws IOException if all retries fail
 */
suspend fun OkHttpClient.executeWithRetry(
    request: Request,
    strategy: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null,
): Response = withIOContext {
    // Holds only the latest network error; a retryable HTTP status on the final attempt is
    // returned as a response instead of being stored here.
    var lastException: IOException? = null

    // A maxAttempts of zero skips the loop and reaches the non-null assertion with no exception
    // recorded.
    repeat(strategy.maxAttempts) { attempt ->
        val isLastAttempt = attempt == strategy.maxAttempts - 1

        try {
            val response = executeCall(request, timeoutMs)

            // On the last attempt a retryable status such as 503 is handed back to the caller
            // rather than thrown.
            if (response.code.shouldRetry() && !isLastAttempt) {
                val retryAfterMs = response.parseRetryAfter()
                // The body is closed before waiting so the connection is not held during the
                // delay.
                response.close()
                delayBeforeRetry(strategy, attempt, response.code, retryAfterMs)
            } else {
                return@withIOContext response
            }
        } catch (e: InterruptedIOException) {
            // Interruption and call timeouts propagate at once and are never retried.
            throw e
        } catch (e: IOException) {
            lastException = e
            if (!isLastAttempt) delayBeforeRetry(strategy, attempt)
        }
    }

    if (strategy.maxAttempts > 1) {
        logger.w("Request failed after ${strategy.maxAttempts} attempts")
    }
    // Reached only when every attempt threw an IOException, so the value is set whenever
    // maxAttempts is at least one.
    throw lastException!!
}

private suspend fun OkHttpClient.executeCall(
    request: Request,
    timeoutMs: Long?,
): Response {
    // Each attempt builds a new Call, because an OkHttp Call can be executed only once.
    val call = newCall(request.withFreshConnectionState())
    if (timeoutMs != null) {
        // The timeout applies to this single call, so the total time can reach attempts times
        // timeout plus the delays.
        call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
    }
    return coroutineScope {
        val deferred = async { call.execute() }
        try {
            deferred.await()
        } catch (e: CancellationException) {
            // Cancelling the coroutine does not stop the blocking execute, so the call is
            // cancelled explicitly; a response that still arrives is closed so it does not leak.
            call.cancel()
            deferred.invokeOnCompletion { cause ->
                if (cause == null) runCatching { deferred.getCompleted().close() }
            }
            throw e
        }
    }
}

private suspend fun delayBeforeRetry(
    retry: RetryStrategy,
    attempt: Int,
    responseCode: Int? = null,
    retryAfterMs: Long? = null,
) {
    val delay = calculateDelay(retry, attempt, retryAfterMs)
    val reason = if (responseCode != null) "HTTP $responseCode" else "error"
    // attempt is 0-indexed and names the next try, so after the first failure of 3 this logs
    // "Attempt 2/3".
    logger.d("Attempt ${attempt + 2}/${retry.maxAttempts} after $reason, waiting ${delay}ms")
    kotlinx.coroutines.delay(delay)
}

/**
 * Calculate delay before next retry attempt.
 *
 * For exponential backoff: base * 2^attempt, capped at max delay, + jitter (0-10% additional)
 * For constant delay: jitter adds 0-randomizationMs to base delay
 *
 * @param strategy The retry strategy with delay parameters
 * @param attempt Current attempt number (0-indexed)
 * @param retryAfterMs If non-null (parsed from Retry-After header), use this exact
 *   delay instead of the computed backoff. When present we do NOT add jitter, since
 *   we must wait at least as long as the server asked.
 * @return Delay in milliseconds
 */
private fun calculateDelay(
    strategy: RetryStrategy,
    attempt: Int,
    retryAfterMs: Long? = null,
): Long {
    // A server-specified wait is used unchanged, without jitter, even if it is shorter than the
    // computed backoff.
    if (retryAfterMs != null) return retryAfterMs

    return when (strategy) {
        is RetryStrategy.Constant -> {
            val jitter = if (strategy.randomizationMs > 0) {
                // nextLong(n) yields 0 to n-1, so the jitter never reaches randomizationMs itself.
                Random.nextLong(strategy.randomizationMs)
            } else 0L
            strategy.delayMs + jitter
        }

        is RetryStrategy.Exponential -> {
            // Example: base 500, attempt 3 gives 4000, capped by maxDelayMs, then 0 to 400 ms of
            // jitter is added, so the result can exceed the cap by up to 10%.
            val exponentialDelay = min(
                strategy.baseDelayMs * (2.0.pow(attempt)).toLong(),
                strategy.maxDelayMs
            )
            // Add up to 10% jitter to prevent thundering herd
            val jitter = Random.nextLong(exponentialDelay / EXPONENTIAL_JITTER_DIVISOR + 1)
            exponentialDelay + jitter
        }

        // With None there is only one attempt, so this branch is not reached through the retry
        // loop.
        RetryStrategy.None -> 0L
    }
}

// Ceiling on a server-specified Retry-After.
private const val MAX_RETRY_AFTER_MS = 30_000L

/**
 * Parse the server-provided `Retry-After` header, if present.
 *
 * Only the integer-seconds form is supported. A value that can't be parsed
 * falls back to the configured backoff (null). Parsed values are capped at
 * [MAX_RETRY_AFTER_MS].
 */
private fun Response.parseRetryAfter(): Long? {
    val header = header("Retry-After") ?: return null
    // HTTP-date values are not parsed and fall back to the computed backoff.
    val seconds = header.toLongOrNull() ?: run {
        logger.d("Ignoring unparseable Retry-After: $header")
        return null
    }
    // Example: "120" gives 120000 ms, which is capped at 30000 ms.
    val ms = (seconds * 1_000L).coerceAtMost(MAX_RETRY_AFTER_MS)
    logger.d("Using Retry-After header: ${header}s")
    return ms
}

/**
 * Determine if HTTP status code should trigger a retry.
 *
 * Retries:
 * - 5xx: Server errors (transient)
 * - 429: Too Many Requests (rate limit)
 * - 408: Request Timeout
 *
 * Does NOT retry 4xx (except 429/408) - indicates client error (permanent).
 */
private fun Int.shouldRetry(): Boolean = when {
    this in 500..599 -> true  // Server errors (5xx)
    this == 429 -> true       // Too Many Requests
    this == 408 -> true       // Request Timeout
    else -> false
}

private const val EXPONENTIAL_JITTER_DIVISOR = 10
