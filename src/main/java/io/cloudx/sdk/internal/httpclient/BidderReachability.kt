/*
 * Reduces two DNS lookups of one host, a system lookup and an upstream lookup, to a
 * HostReachability record of outcomes, sanitized address classes, failure reasons and timings.
 * evaluate passes each Result through toOutcome, which maps exceptions to an outcome plus an
 * optional FailureReason, and maps a non-empty answer to the most severe non-public class found by
 * dominantClass. The overlap flag is the only value computed from both raw lists at once, and it
 * is set only when both lists are non-empty.
 */
package io.cloudx.sdk.internal.httpclient

import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Classification and aggregation for bidder reachability evidence.
 *
 * Raw [InetAddress] values are borrowed by this classifier and immediately reduced
 * to sanitized classes/overlap booleans.
 */
object BidderReachability {

  fun evaluate(
    host: String,
    systemAddresses: Result<List<InetAddress>>?,
    upstreamAddresses: Result<List<InetAddress>>?,
    elapsedMs: Long,
    systemElapsedMs: Long = elapsedMs,
    upstreamElapsedMs: Long = elapsedMs,
    upstreamAvailable: Boolean = true,
    probeGeneration: Int = 1,
  ): HostReachability {
    // A null Result means the lookup never finished and is reported as TIMEOUT.
    val system = systemAddresses.toOutcome()
    // When upstreamAvailable is false the upstream Result is not classified, and the outcome is
    // UNAVAILABLE with no class or reason.
    val upstream = if (upstreamAvailable) {
      upstreamAddresses.toOutcome()
    } else {
      Resolved(outcome = ResolveOutcome.UNAVAILABLE)
    }
    // Failed or null results become empty lists, so they never count toward overlap.
    val systemList = systemAddresses?.getOrNull().orEmpty()
    val upstreamList = upstreamAddresses?.getOrNull().orEmpty()
    return HostReachability(
      host = host,
      systemOutcome = system.outcome,
      systemClass = system.addressClass,
      systemFailureReason = system.failureReason,
      systemElapsedMs = systemElapsedMs,
      upstreamOutcome = upstream.outcome,
      upstreamClass = upstream.addressClass,
      upstreamFailureReason = upstream.failureReason,
      upstreamElapsedMs = upstreamElapsedMs,
      addressesOverlap = if (systemList.isEmpty() || upstreamList.isEmpty()) {
        // Null means no comparison was possible, which differs from false. For example, system [a,
        // b] and upstream [b] give true, and system [a] with an empty upstream gives null.
        null
      } else {
        systemList.any { it in upstreamList }
      },
      elapsedMs = elapsedMs,
      probeGeneration = probeGeneration,
    )
  }

  /**
   * A null receiver gives TIMEOUT, a failure is classified by its exception type, an empty success
   * gives NXDOMAIN, and any other answer gives ANSWERED with its dominant class.
   */
  private fun Result<List<InetAddress>>?.toOutcome(): Resolved {
    if (this == null) return Resolved(ResolveOutcome.TIMEOUT)
    exceptionOrNull()?.let { failure ->
      return when (failure) {
        is DnsTimeoutException -> Resolved(ResolveOutcome.TIMEOUT)
        is DnsUnavailableException -> Resolved(
          outcome = ResolveOutcome.FAILED,
          failureReason = failure.diagnosticReason(),
        )
        is UnknownHostException -> Resolved(ResolveOutcome.NXDOMAIN)
        is InterruptedException -> Resolved(
          outcome = ResolveOutcome.FAILED,
          failureReason = FailureReason.INTERRUPTED,
        )
        else -> Resolved(
          outcome = ResolveOutcome.FAILED,
          failureReason = FailureReason.UNKNOWN,
        )
      }
    }
    val addresses = getOrThrow()
    if (addresses.isEmpty()) return Resolved(ResolveOutcome.NXDOMAIN)
    return Resolved(
      outcome = ResolveOutcome.ANSWERED,
      addressClass = dominantClass(addresses),
    )
  }

  private fun DnsUnavailableException.diagnosticReason(): FailureReason =
    when {
      // NoActiveNetworkException is tested before the cause, so it wins even when the exception
      // was caused by an interruption.
      this is NoActiveNetworkException -> FailureReason.NO_ACTIVE_NETWORK
      cause is InterruptedException -> FailureReason.INTERRUPTED
      else -> FailureReason.RESOLVER_UNAVAILABLE
    }

  /**
   * Keeps the lowest severity among non-public addresses. For example, [public, private, loopback]
   * becomes [PRIVATE, LOOPBACK], and the minimum is LOOPBACK. An all-public list maps to nothing
   * and falls back to PUBLIC.
   */
  private fun dominantClass(addresses: List<InetAddress>): AddressClass =
    addresses
      .mapNotNull(::nonPublicClassOrNull)
      .minWithOrNull(compareBy { it.severity() })
      ?: AddressClass.PUBLIC

  /**
   * LOOPBACK and UNSPECIFIED tie at 0, so when both appear, minWithOrNull keeps whichever comes
   * first in the address list.
   */
  private fun AddressClass.severity(): Int = when (this) {
    AddressClass.LOOPBACK,
    AddressClass.UNSPECIFIED -> 0
    AddressClass.PRIVATE -> 1
    AddressClass.PUBLIC -> 2
  }

  /**
   * Returns null for any address that none of the checks below flags, which the caller treats as
   * public.
   */
  private fun nonPublicClassOrNull(address: InetAddress): AddressClass? {
    if (address.isLoopbackAddress) return AddressClass.LOOPBACK

    if (address.isAnyLocalAddress) return AddressClass.UNSPECIFIED
    // Covers link-local addresses and the IPv4 site-local ranges 10/8, 172.16/12 and 192.168/16.
    if (address.isLinkLocalAddress || address.isSiteLocalAddress) {
      return AddressClass.PRIVATE
    }

    // IPv4 0.0.0.0/8 counts as unspecified.
    if (address is Inet4Address &&
      address.address.size == 4 &&
      address.address[0] == 0.toByte()
    ) {
      return AddressClass.UNSPECIFIED
    }

    return null
  }

  /**
   * The class is set only for ANSWERED, and the reason only for FAILED.
   */
  private data class Resolved(
    val outcome: ResolveOutcome,
    val addressClass: AddressClass? = null,
    val failureReason: FailureReason? = null,
  )
}
