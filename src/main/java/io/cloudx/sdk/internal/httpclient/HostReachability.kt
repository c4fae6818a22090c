package io.cloudx.sdk.internal.httpclient

/**
 * Sanitized reachability evidence for one bidder host: how the device's resolver and the
 * ground-truth (upstream) resolver answered, the class of their answers, and whether the two
 * answers share an address. No raw address is kept.
 *
 * @property addressesOverlap Null when either side returned nothing to compare.
 * @property probeGeneration Store generation the probe ran under.
 */
class HostReachability internal constructor(
    val host: String,
    val systemOutcome: ResolveOutcome,
    val systemClass: AddressClass?,
    internal val systemFailureReason: FailureReason?,
    val systemElapsedMs: Long,
    val upstreamOutcome: ResolveOutcome,
    val upstreamClass: AddressClass?,
    internal val upstreamFailureReason: FailureReason?,
    val upstreamElapsedMs: Long,
    val addressesOverlap: Boolean?,
    val elapsedMs: Long,
    val probeGeneration: Int,
) {
    /**
     * True when the device's resolver looks sinkholed for this host: it answered with a loopback
     * or unspecified address, with a private address while upstream answered with a public one,
     * or it reported no such host while upstream answered.
     */
    val sinkholed: Boolean
        get() = when (systemOutcome) {
            ResolveOutcome.ANSWERED -> when (systemClass) {
                // Loopback and unspecified answers count whatever upstream said.
                AddressClass.LOOPBACK, AddressClass.UNSPECIFIED -> true
                // A private answer counts only against a public upstream answer; private on both
                // sides is not flagged.
                AddressClass.PRIVATE -> upstreamOutcome == ResolveOutcome.ANSWERED &&
                    upstreamClass == AddressClass.PUBLIC
                else -> false
            }
            // NXDOMAIN counts only when upstream found addresses. TIMEOUT, FAILED and UNAVAILABLE
            // never count.
            ResolveOutcome.NXDOMAIN -> upstreamOutcome == ResolveOutcome.ANSWERED
            else -> false
        }
}
