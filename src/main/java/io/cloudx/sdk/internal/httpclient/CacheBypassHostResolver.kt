/*
 * Turns DnsResolver's callback API into a blocking lookup. The callback stores an answer or an
 * error and releases a latch, while resolve waits on the latch for up to timeoutMs. Interruption
 * and timeout cancel the query and throw DnsUnavailableException or DnsTimeoutException. An error
 * or an empty answer becomes UnknownHostException.
 */
package io.cloudx.sdk.internal.httpclient

import android.net.DnsResolver
import android.os.CancellationSignal

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Resolves only through Android's asynchronous DNS API with cache lookup and
 * cache store disabled.
 */
class CacheBypassHostResolver(
  private val timeoutMs: Long = 5_000L,
) : HostResolver {

  override fun resolve(hostname: String): List<InetAddress> {
    val latch = CountDownLatch(1)
    val answer = AtomicReference<List<InetAddress>?>()
    val emptyAnswerRcode = AtomicReference<Int?>()
    val failure = AtomicReference<Throwable?>()
    val cancellationSignal = CancellationSignal()

    // A null network uses the default network. Runnable::run executes the callback on the thread
    // that delivers it, and the atomic references carry the result back to the waiting thread.
    DnsResolver.getInstance().query(
      null,
      hostname,
      DnsResolver.FLAG_NO_CACHE_LOOKUP or DnsResolver.FLAG_NO_CACHE_STORE,
      Runnable::run,
      cancellationSignal,
      object : DnsResolver.Callback<List<InetAddress>> {
        override fun onAnswer(addresses: List<InetAddress>, rcode: Int) {
          answer.set(addresses)
          if (addresses.isEmpty()) {
            // The rcode is kept only for empty answers, so it can appear in the error message.
            emptyAnswerRcode.set(rcode)
          }
          latch.countDown()
        }

        override fun onError(error: DnsResolver.DnsException) {
          failure.set(error)
          latch.countDown()
        }
      },
    )

    val completed = try {
      latch.await(timeoutMs, TimeUnit.MILLISECONDS)
    } catch (error: InterruptedException) {
      // Restores the interrupt flag. The InterruptedException cause lets BidderReachability report
      // INTERRUPTED.
      Thread.currentThread().interrupt()
      cancellationSignal.cancel()
      val unavailable = DnsUnavailableException(
        "Cache-bypass DNS interrupted for $hostname",
      )
      unavailable.initCause(error)
      throw unavailable
    }
    if (!completed) {
      cancellationSignal.cancel()
      throw DnsTimeoutException(
        "Cache-bypass DNS timed out after ${timeoutMs}ms for $hostname",
      )
    }

    val addresses = answer.get()
    // Only a non-empty answer succeeds. Otherwise the message prefers the error text, then the
    // empty-answer rcode.
    if (!addresses.isNullOrEmpty()) return addresses

    val reason = failure.get()?.let { ": $it" }
      ?: emptyAnswerRcode.get()?.let { " (empty answer, rcode=$it)" }
      ?: " (empty answer)"
    val exception = UnknownHostException(
      "Cache-bypass DNS could not resolve $hostname$reason",
    )
    // The DNS error, when present, becomes the cause.
    failure.get()?.let { exception.initCause(it) }
    throw exception
  }
}
