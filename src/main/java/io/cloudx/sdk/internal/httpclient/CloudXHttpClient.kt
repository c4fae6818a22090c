package io.cloudx.sdk.internal.httpclient

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The SDK's outbound HTTP clients, each kept per [Context] via [ContextSingleton].
 *
 * - [instance]: the shared base client.
 * - [pingingInstance]: [instance] plus a 25 s HTTP/2 ping interval.
 * - [gzipInstance]: [instance] plus [GzipRequestInterceptor], for gzip-encoded request bodies.
 * - [pingingGzipInstance]: [gzipInstance] plus a 25 s HTTP/2 ping interval.
 *
 * The pinging variants are used for the unified init / auction host (see [clientFor] /
 * [gzipClientFor]); every other host gets the plain variants.
 *
 * Every instance has request and connection observability installed:
 * - [UserAgentInterceptor] stamps all outgoing requests with the SDK `User-Agent`.
 * - [createLoggingInterceptor] logs requests and responses.
 * - [ConnectionStateInterceptor] (a network interceptor) and [ConnectionStateEventListener] write a
 *   reused-vs-new connection observation into a per-request [CXConnectionState] tag.
 * - [MetricsEventListener] records connection event metrics.
 *
 * DNS resolution is handled by [CloudXResilientDns], which falls back through a sequence of
 * resolver rungs when a lookup fails.
 *
 * Prewarmed hosts are remembered in a process-lifetime set, so each host is prewarmed at most once.
 */
internal object CloudXHttpClient {
    /**
     * Shared by both pinging variants through withKeepAlivePing, so the unified host gets one
     * interval whether or not gzip is used.
     */
    private const val KEEP_ALIVE_PING_SECONDS = 25L

    /**
     * Every other client is derived from this one with newBuilder, so interceptors, listeners, DNS
     * and timeouts set here apply to all four variants.
     */
    private val singleton = ContextSingleton<OkHttpClient> { context ->
        OkHttpClient.Builder()
            // Tag every outgoing request with the SDK User-Agent.
            .addInterceptor(UserAgentInterceptor(UserAgentProvider.instance(context)))
            .addInterceptor(createLoggingInterceptor())
            .addNetworkInterceptor(ConnectionStateInterceptor())
            .eventListenerFactory(ConnectionStateEventListener.factory(MetricsEventListener.factory()))
            .dns(CloudXResilientDns.forContext(context))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            // Bound the whole logical call (connect -> headers -> body), so a stalled stream
            // fails instead of hanging indefinitely.
            .callTimeout(30, TimeUnit.SECONDS)
            // Retries on connection failure are left to the callers, not done at the OkHttp level.
            .retryOnConnectionFailure(false)
            .build()
    }

    /**
     * [instance] plus [KEEP_ALIVE_PING_SECONDS] HTTP/2 keep-alive pings, for the unified
     * host (see [clientFor]).
     */
    private val pingingSingleton = ContextSingleton<OkHttpClient> { context ->
        instance(context).newBuilder().withKeepAlivePing().build()
    }

    /**
     * Added as a network interceptor, so it runs after the application interceptors, including the
     * logging one, on each network attempt.
     */
    private val gzipSingleton = ContextSingleton<OkHttpClient> { context ->
        instance(context).newBuilder()
            .addNetworkInterceptor(GzipRequestInterceptor())
            .build()
    }

    /**
     * Built from gzipInstance rather than pingingInstance, so it carries the gzip interceptor plus
     * the ping interval on top of the base setup.
     */
    private val pingingGzipSingleton = ContextSingleton<OkHttpClient> { context ->
        gzipInstance(context).newBuilder().withKeepAlivePing().build()
    }

    fun instance(context: Context): OkHttpClient =
        singleton.get(context)

    /**
     * Sets the [KEEP_ALIVE_PING_SECONDS] HTTP/2 keep-alive ping interval on a client builder.
     */
    internal fun OkHttpClient.Builder.withKeepAlivePing(): OkHttpClient.Builder =
        pingInterval(KEEP_ALIVE_PING_SECONDS, TimeUnit.SECONDS)

    fun pingingInstance(context: Context): OkHttpClient =
        pingingSingleton.get(context)

    fun gzipInstance(context: Context): OkHttpClient =
        gzipSingleton.get(context)

    fun pingingGzipInstance(context: Context): OkHttpClient =
        pingingGzipSingleton.get(context)

    /**
     * Host of the unified init / auction backend, derived from the debug-configured init server URL.
     */
    private fun unifiedHost(): String? = CXDebugConfig.initServer.url.toHttpHostOrNull()

    /**
     * Whether [url] targets the unified init / auction host ([unifiedHost]), compared
     * case-insensitively.
     */
    internal fun isUnifiedHost(url: String): Boolean {
        // A URL with no parseable host is never treated as unified, so it falls back to the plain
        // clients.
        val host = url.toHttpHostOrNull() ?: return false
        // If the init server URL has no host, unifiedHost is null and no URL matches.
        return host.equals(unifiedHost(), ignoreCase = true)
    }

    /**
     * The client to use for a request to [url]: the HTTP/2 keep-alive-ping variant ([pingingInstance])
     * for the unified init / auction host, plain [instance] otherwise.
     */
    fun clientFor(context: Context, url: String): OkHttpClient =
        if (isUnifiedHost(url)) pingingInstance(context) else instance(context)

    /**
     * Same routing rule as clientFor, choosing between the two gzip variants.
     */
    fun gzipClientFor(context: Context, url: String): OkHttpClient =
        if (isUnifiedHost(url)) pingingGzipInstance(context) else gzipInstance(context)

    /**
     * Hosts already prewarmed by this process.
     */
    private val prewarmedHosts: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * An unparseable URL gives a null host, which is never added to the set, so this returns false
     * for it.
     */
    internal fun isHostPrewarmed(url: String): Boolean =
        url.toHttpHostOrNull() in prewarmedHosts

    /** Test-only: [isHostPrewarmed] reads a process singleton that persists across tests. */
    internal fun resetPrewarmedHostsForTest() {
        // Without this, a host prewarmed in one test would make prewarm return early in the next.
        prewarmedHosts.clear()
    }

    /**
     * Opens a connection to [url]'s host so the first real request to that host rides a warm
     * connection. The host is added to [prewarmedHosts] before the attempt, so repeats return
     * immediately whatever the outcome.
     *
     * Best-effort: runs on its own daemon thread, since `newCall(...).execute()` performs blocking
     * DNS and connect.
     */
    fun prewarm(context: Context, url: String) {
        // URLs with no host are skipped and are never recorded as prewarmed.
        val host = url.toHttpHostOrNull() ?: return
        // The add is atomic on the concurrent set, so when two threads race on the same host only
        // one starts a thread; a failed attempt is never retried.
        if (!prewarmedHosts.add(host)) return
        // The application context is captured so the background thread does not hold an Activity
        // or other short-lived context.
        val appContext = context.applicationContext
        // Daemon, so a slow DNS lookup or connect does not keep the process alive.
        Thread({
            val client = try {
                clientFor(appContext, url)
            } catch (e: Exception) {
                CXLogger.w(TAG, "prewarm client construction failed", e)
                return@Thread
            }
            // Uses the same client selection as real requests, so the pool that is warmed is the
            // one the later call will use.
            prewarmConnection(client, url)
        }, "CloudXPrewarm").apply { isDaemon = true }.start()
    }

    fun prewarmUnifiedHost(context: Context) {
        prewarm(context, CXDebugConfig.initServer.url)
    }

    /** Sends an internal HEAD request to [url] and closes the response unread. */
    internal fun prewarmConnection(client: OkHttpClient, url: String) {
        // HEAD keeps the exchange small; the internal mark tags this request as the SDK's own.
        val request = Request.Builder().url(url).head().markInternal().build()
        try {
            // The empty use block closes the response at once, which lets the connection go back
            // to the pool.
            client.newCall(request).execute().use { }
        } catch (e: Exception) {
            // Best-effort: failures are only logged.
            CXLogger.d(TAG, "prewarm request did not complete: ${e.message}")
        }
    }

    private const val TAG = "CloudXHttpClient"
}
