/*
 * Resolves hostnames for OkHttp by trying a list of resolver rungs in order and returning the
 * first non-empty address list. A rung that throws or returns an empty list passes the lookup on
 * to the next rung. The first rung's exception is kept apart from later ones, so that if it is an
 * UnknownHostException it is rethrown unchanged. forContext builds the default ladder: the system
 * resolver, the active-network resolver, and on Android Q and later a cache-bypass resolver.
 */
package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import io.cloudx.sdk.internal.CXLogger
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * DNS for the shared OkHttp client: tries each resolver rung in order and returns the first
 * non-empty answer.
 */
internal class CloudXResilientDns(
    private val rungs: List<ResolverRung>,
) : Dns {

    private val logger = CXLogger.forComponent("CloudXResilientDns")

    init {
        // An empty list is rejected here with IllegalArgumentException, so the lookup loop always
        // has at least one rung to try.
        require(rungs.isNotEmpty()) { "CloudXResilientDns needs at least one resolver rung" }
    }

    override fun lookup(hostname: String): List<InetAddress> {
        // primaryError only ever holds rung 0's exception, while lastError keeps the first
        // exception from any later rung, because later failures do not overwrite it.
        var primaryError: Throwable? = null
        var lastError: Throwable? = null
        for ((index, rung) in rungs.withIndex()) {
            val result = try {
                Result.success(rung.resolver.resolve(hostname))
            } catch (e: Exception) {
                Result.failure(e)
            }
            // A rung that returns an empty list counts as a miss, the same as one that throws, so
            // the loop moves on to the next rung.
            val addresses = result.getOrNull()?.takeIf { it.isNotEmpty() }
            if (addresses != null) {
                // index is the number of earlier rungs that missed, so success on rung 2 logs
                // "after 2 failed rung(s)".
                if (index > 0) {
                    logger.i("Resolved $hostname via '${rung.name}' after $index failed rung(s)")
                }
                return addresses
            }
            // Suppose rung 0 throws UnknownHostException and rung 1 throws
            // NoActiveNetworkException: the first is rethrown as is. If instead rung 0 returns an
            // empty list and rung 1 throws X, a new UnknownHostException is thrown with ": X" in
            // its message and X as its cause.
            result.exceptionOrNull()?.let {
                if (index == 0) primaryError = it else if (lastError == null) lastError = it
            }
        }
        // If the first rung failed with an UnknownHostException, surface it unchanged.
        throw primaryError as? UnknownHostException
            ?: UnknownHostException(
                "CloudXResilientDns could not resolve $hostname" +
                    ((primaryError ?: lastError)?.let { ": $it" }
                        ?: " (resolvers returned no addresses)")
            )
            .apply { (primaryError ?: lastError)?.let { initCause(it) } }
    }

    companion object {

        fun forContext(context: Context): CloudXResilientDns {
            val appContext = context.applicationContext
            return CloudXResilientDns(
                rungs = buildList {
                    // (rung 0) the plain system resolver.
                    add(ResolverRung("system", systemResolver()))
                    add(ResolverRung("activeNetwork", activeNetworkResolver(appContext)))
                    // The cache-bypass rung is only added on API 29 and above, so older devices
                    // get two rungs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        add(ResolverRung("cacheBypass", CacheBypassHostResolver(2000L)))
                    }
                },
            )
        }

        /**
         * Resolves through OkHttp's [Dns.SYSTEM].
         */
        fun systemResolver(): HostResolver = HostResolver { hostname -> Dns.SYSTEM.lookup(hostname) }

        /**
         * Resolves through `ConnectivityManager.getActiveNetwork()`; throws
         * [NoActiveNetworkException] when there is no connectivity service or active network.
         */
        fun activeNetworkResolver(appContext: Context): HostResolver = HostResolver {
            // The safe cast means a missing connectivity service also leads to
            // NoActiveNetworkException.
            val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val net = cm?.activeNetwork
                ?: throw NoActiveNetworkException("No active network to resolve $it")
            net.getAllByName(it).toList()
        }

    }
}
