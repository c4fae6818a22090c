/*
 * Checks which outcomes executeWithRetry retries, returns or rethrows, and how many attempts it
 * uses. Scripted OkHttp clients drive it: their interceptor answers each attempt without opening a
 * connection. Each Scripted instance owns the attempt counter that the test reads after send
 * returns, so every scenario builds a fresh instance. The timing tests swap in strategies with
 * real delays and measure wall time around send, to see whether a Retry-After header replaced the
 * configured backoff.
 */
package io.cloudx.sdk.internal.httpclient

import java.io.IOException
import java.io.InterruptedIOException
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The retry decisions of [executeWithRetry], driven through an OkHttp interceptor that answers
 * each attempt in turn (no network). Delays are set to zero so only the decisions are timed.
 */
class RetryStrategyTest {

    /**
     * Two retries means three attempts in all, and zero delay and jitter keep the tests from
     * sleeping between them.
     */
    private val noDelay = RetryStrategy.Constant(maxRetries = 2, delayMs = 0, randomizationMs = 0)

    /** Answers the n-th attempt with `answers[n]` (the last one repeats): a status code or a throwable. */
    private class Scripted(private vararg val answers: Any, val retryAfter: String? = null) {
        // Counts attempts and doubles as the index into answers, capped so the last answer
        // repeats: Scripted(503) answers 503 on every attempt.
        var calls = 0
        val client: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
            val answer = answers[minOf(calls, answers.size - 1)]
            calls++
            if (answer is IOException) throw answer
            // OkHttp's builder needs request, protocol, code and message before build, and the
            // empty body gives use in send something to close.
            Response.Builder()
                .request(chain.request())
                .protocol(Protocol.HTTP_1_1)
                .code(answer as Int)
                .message("status $answer")
                .apply { retryAfter?.let { header("Retry-After", it) } }
                .body("".toResponseBody())
                .build()
        }.build()
    }

    /**
     * The interceptor answers before any connection is made, so nothing needs to listen at this
     * URL.
     */
    private val request = Request.Builder().url("http://127.0.0.1:1/test").build()

    /**
     * Runs the suspending call to completion and closes the response, keeping only its status
     * code.
     */
    private fun Scripted.send(strategy: RetryStrategy = noDelay): Int =
        runBlocking { client.executeWithRetry(request, strategy).use { it.code } }

    @Test
    fun firstCallCountsAsAnAttemptAndNegativeRetriesAreRefused() {
        // maxAttempts is the first call plus maxRetries: 3 retries give 4 attempts and 0 retries
        // give 1.
        assertEquals(1, RetryStrategy.None.maxAttempts)
        assertEquals(4, RetryStrategy.Constant(maxRetries = 3).maxAttempts)
        assertEquals(1, RetryStrategy.Exponential(maxRetries = 0).maxAttempts)
        assertThrows(IllegalArgumentException::class.java) { RetryStrategy.Constant(maxRetries = -1) }
        assertThrows(IllegalArgumentException::class.java) { RetryStrategy.Exponential(maxRetries = -1) }
    }

    @Test
    fun transientStatusesAreRetriedUntilSuccess() {
        // 500 and 599 bound the server-error range, and 429 and 408 are the retried client errors;
        // each gets one retry, so two calls.
        for (code in listOf(500, 599, 429, 408)) {
            val server = Scripted(code, 200)
            assertEquals("after $code", 200, server.send())
            assertEquals("after $code", 2, server.calls)
        }
    }

    @Test
    fun clientErrorsAndSuccessAreReturnedAtOnce() {
        // 404 and 499 show that other 4xx codes end the loop after one call, as success and
        // redirects do.
        for (code in listOf(200, 302, 404, 499)) {
            val server = Scripted(code, 200)
            assertEquals(code, server.send())
            assertEquals("for $code", 1, server.calls)
        }
    }

    @Test
    fun retryableStatusOnTheLastAttemptIsReturnedNotThrown() {
        val server = Scripted(503)
        // With noDelay's two retries, the third 503 is the last attempt and comes back as a
        // response instead of an exception.
        assertEquals(503, server.send())
        assertEquals(3, server.calls)
        // None makes exactly one attempt.
        val once = Scripted(503)
        assertEquals(503, once.send(RetryStrategy.None))
        assertEquals(1, once.calls)
    }

    @Test
    fun networkErrorsAreRetriedThenTheLastOneIsThrown() {
        val recovering = Scripted(IOException("first"), 200)
        assertEquals(200, recovering.send())
        assertEquals(2, recovering.calls)

        val failing = Scripted(IOException("first"), IOException("last"))
        // The third attempt reuses the last scripted answer, and the message shows that the last
        // exception is the one thrown, not the first.
        val thrown = assertThrows(IOException::class.java) { failing.send() }
        assertEquals("last", thrown.message)
        assertEquals(3, failing.calls)
    }

    @Test
    fun interruptionIsRethrownWithoutRetry() {
        val server = Scripted(InterruptedIOException("timeout"), 200)
        // A timeout-type interruption stops after one call even though two retries remain.
        assertThrows(InterruptedIOException::class.java) { server.send() }
        assertEquals(1, server.calls)
    }

    @Test
    fun retryAfterSecondsReplaceTheConfiguredBackoff() {
        // The configured delay would be 5 s; the server asks for none.
        val slow = RetryStrategy.Constant(maxRetries = 1, delayMs = 5_000, randomizationMs = 0)
        val server = Scripted(503, 200, retryAfter = "0")
        val start = System.nanoTime()
        assertEquals(200, server.send(slow))
        val elapsedMs = (System.nanoTime() - start) / 1_000_000
        // The bound is half the configured delay: wide enough for scheduling noise, yet far below
        // the 5 s backoff.
        assertTrue("waited $elapsedMs ms", elapsedMs < 2_500)
    }

    @Test
    fun unparseableRetryAfterFallsBackToTheConfiguredBackoff() {
        val strategy = RetryStrategy.Constant(maxRetries = 1, delayMs = 300, randomizationMs = 0)
        // A date-form Retry-After is not read as seconds, so the 300 ms constant delay applies and
        // the elapsed time must reach it.
        val server = Scripted(503, 200, retryAfter = "Wed, 21 Oct 2015 07:28:00 GMT")
        val start = System.nanoTime()
        assertEquals(200, server.send(strategy))
        val elapsedMs = (System.nanoTime() - start) / 1_000_000
        assertTrue("waited $elapsedMs ms", elapsedMs >= 300)
    }
}
