package io.cloudx.sdk.internal.httpclient

import android.os.Build
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select

/**
 * Triggered probe: race the system resolver against the cache-bypassing resolver,
 * both on the same hostname, and turn the comparison into a [ResolverVerdict].
 *
 * A system answer that shares no address with the bypass answer is reported as
 * [ResolverVerdict.SUSPECT_DISJOINT].
 */
internal class DnsHealthProbe(
    private val systemResolver: HostResolver = CloudXResilientDns.systemResolver(),
    private val bypassResolver: HostResolver? = defaultBypassResolver(),
    private val systemBudgetMs: Long = SYSTEM_BUDGET_MS,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {
    /**
     * Probe [hostname]. Returns [ResolverVerdict.UNKNOWN] when there is no bypass
     * resolver or the bypass resolver yields no addresses.
     */
    suspend fun probe(hostname: String): ResolverVerdict {
        // Without a bypass resolver there is nothing to compare against, so no coroutine is
        // started and every call returns UNKNOWN.
        val bypass = bypassResolver ?: return ResolverVerdict.UNKNOWN

        // Both resolvers fire in parallel; the system side is only honoured inside
        // a wall-clock budget.
        val systemAnswer = scope.async {
            // Failures are wrapped in Result so an exception from either resolver never escapes
            // through await and the verdict logic can tell a thrown lookup apart from a slow one.
            try {
                Result.success(systemResolver.resolve(hostname))
            } catch (e: Exception) {
                Result.failure<List<InetAddress>>(e)
            }
        }
        val bypassAnswer = scope.async {
            try {
                Result.success(bypass.resolve(hostname))
            } catch (e: Exception) {
                Result.failure<List<InetAddress>>(e)
            }
        }

        // Waiting on the bypass side has no time limit; the system budget only starts after this
        // returns.
        val bypassResult = bypassAnswer.await().getOrNull()
        if (bypassResult.isNullOrEmpty()) {
            // Bypass resolver came up empty: nothing to compare against.
            systemAnswer.cancel()
            return ResolverVerdict.UNKNOWN
        }

        // Race the system answer against the budget; null means the budget ran out first.
        val budget = scope.async {
            delay(systemBudgetMs)
        }
        // The system answer counts only if it arrives within systemBudgetMs after the bypass
        // answer; if it is already done, onAwait wins at once.
        val system: Result<List<InetAddress>>? = select {
            systemAnswer.onAwait { it }
            budget.onJoin { null }
        }
        // Cancelling the timer keeps the delay from holding a coroutine on the shared scope after
        // the race is settled.
        budget.cancel()

        if (system == null) {
            // The abandoned system lookup is cancelled so it stops tying up the scope after
            // SUSPECT_SLOW is returned.
            systemAnswer.cancel()
            return ResolverVerdict.SUSPECT_SLOW
        }

        // Either resolve threw or it returned no addresses.
        if (system.isFailure) {
            return ResolverVerdict.SUSPECT_FAILED
        }
        if (system.getOrThrow().isEmpty()) {
            return ResolverVerdict.SUSPECT_FAILED
        }

        // A single address shared with the bypass set means the system answer is live.
        return if (system.getOrThrow().any { it in bypassResult }) {
            ResolverVerdict.HEALTHY
        } else {
            ResolverVerdict.SUSPECT_DISJOINT
        }
    }

    companion object {
        // Wall-clock budget for the system resolver answer.
        private const val SYSTEM_BUDGET_MS = 1500L

        fun defaultBypassResolver(): HostResolver? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Cache-bypass resolver is API 29+. On lower devices the probe
                // returns UNKNOWN for every call.
                CacheBypassHostResolver()
            } else {
                null
            }
        }
    }
}
