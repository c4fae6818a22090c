package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.DnsHealthProbe
import io.cloudx.sdk.internal.httpclient.InitDnsRescue
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.ResolverQuarantine
import io.cloudx.sdk.internal.httpclient.ResolverVerdict
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.isSuspect
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.warrantsHedge
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Config API
 * Handles fetching configuration from the CloudX configuration service
 *
 * Init-resilience:
 *  - A transport failure of the init fetch is retried once with a cache-bypass rescue client.
 *  - A DNS-health probe ([probe]) runs alongside the fetch. When its verdict warrants it, the
 *    init request is hedged: a cache-bypass rescue attempt races the regular request and the
 *    first success wins.
 *  - When the rescue path wins, a [ResolverQuarantine] is activated for the boot: subsequent
 *    fetches go straight to the rescue client, and a background re-probe lifts the quarantine
 *    once the system resolver is healthy again.
 */
internal class ConfigApi(
    context: Context,
    internal val httpClient: OkHttpClient = CloudXHttpClient.pingingGzipInstance(context),
    private val rescueClientFactory: (OkHttpClient) -> OkHttpClient? = InitDnsRescue::rescueClientFor,
    internal val probe: DnsHealthProbe = DnsHealthProbe(),
    quarantineOverride: ResolverQuarantine? = null,
    private val maintenanceScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {

    private val baseUrl: String get() = CXDebugConfig.initServer.url

    internal val logger: CloudXLogger = CXLogger.forComponent("ConfigApi")

    private val appContext = context.applicationContext
    /**
     * The quarantine is built lazily from the application context, so an override skips
     * ResolverQuarantine.create entirely.
     */
    private val quarantine by lazy {
        quarantineOverride ?: ResolverQuarantine.create(appContext)
    }

    /**
     * Fetch configuration
     *
     * @param appKey The SDK application key, sent as bearer auth
     * @param configRequest Configuration request details
     * @param url Full URL to post to; defaults to the init server URL
     * @return CXResult with Config on success or failure information on error
     */
    suspend fun fetchConfig(
        appKey: String,
        configRequest: ConfigRequest,
        url: String = baseUrl
    ): CXResult<Config> {
        val request = Request.Builder()
            .url(url)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .tag(CXRequestType::class.java, CXRequestType.CONFIG)
            .post(configRequest.toJson().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // A null factory result disables every resilience path, including quarantine, probing and
        // hedging.
        val rescueClient = rescueClientFactory(httpClient)
        if (rescueClient == null) {
            // No rescue client available: plain fetch with the regular client and the normal 15 s timeout.
            return executeConfigRequest(httpClient, request, INIT_TIMEOUT_MS)
        }

        // The quarantine check comes after the rescue-client check, so the lazy quarantine is
        // created only when a rescue client exists.
        if (quarantine.isActive()) return fetchQuarantined(request, rescueClient)

        return fetchWithHedge(request, rescueClient)
    }

    /**
     * Boot-quarantine path: the system resolver is treated as dead for this boot, so init
     * goes straight to the cache-bypass rescue client while a background re-probe watches
     * for the resolver to heal.
     */
    private suspend fun fetchQuarantined(
        request: Request,
        rescueClient: OkHttpClient,
    ): CXResult<Config> {
        logger.i("Resolver quarantined for this boot; fetching config via cache-bypass DNS")
        // The re-probe runs in maintenanceScope, not in the caller's scope. It can outlive this
        // fetch and may clear the quarantine after the config has already returned.
        maintenanceScope.launch {
            if (probe.probe(request.url.host) == ResolverVerdict.HEALTHY) {
                logger.i("System resolver healed; lifting resolver quarantine")
                quarantine.clear()
            }
        }

        // Any result other than a transport failure, including an HTTP error, is returned as is.
        // Only a transport failure falls through to the regular client.
        val rescue = executeConfigRequest(rescueClient, request, INIT_TIMEOUT_MS)
        if (!rescue.isTransportFailure()) return rescue

        // The rescue client itself failed at the transport layer: try the regular client once.
        // A success there shows the resolver has healed.
        val system = executeConfigRequest(httpClient, request, RESCUE_TIMEOUT_MS)
        // Only a success lifts the quarantine. A failure of the regular client is returned but
        // leaves the quarantine in place.
        if (system is CXResult.Success) {
            logger.i("Regular client succeeded while quarantined; lifting resolver quarantine")
            quarantine.clear()
        }
        return system
    }

    /**
     * Regular init path. The primary request runs on the system client while the DNS-health
     * probe decides whether to hedge with the cache-bypass rescue client; the first success
     * wins. A non-transport failure of the primary ends the race. If the primary fails at the
     * transport layer and no hedge was started, the request is retried once with the rescue
     * client.
     */
    private suspend fun fetchWithHedge(
        request: Request,
        rescueClient: OkHttpClient,
    ): CXResult<Config> = coroutineScope {
        // Verdict of the probe run by the hedge, read when deciding on the quarantine.
        var probeVerdict: ResolverVerdict? = null

        val primary = async {
            executeConfigRequest(httpClient, request, INIT_TIMEOUT_MS)
        }

        // Yields null when the probe verdict does not warrant a hedge.
        val hedge = async {
            val verdict = probe.probe(request.url.host)
            // This records the verdict for the post-race rescue decision. It is written inside the
            // hedge coroutine and read only after both deferreds have completed.
            probeVerdict = verdict
            if (!verdict.warrantsHedge) {
                null
            } else {
                logger.w("Resolver suspicion ($verdict); hedging init with cache-bypass DNS")
                executeConfigRequest(rescueClient, request, RESCUE_TIMEOUT_MS)
            }
        }

        val pending = mutableListOf(primary, hedge)
        while (pending.isNotEmpty()) {
            // select returns whichever deferred finishes first. The loop then drops it from
            // pending and waits on the other, so at most two rounds run.
            val done = select<Deferred<CXResult<Config>?>> {
                pending.forEach { deferred -> deferred.onJoin { deferred } }
            }
            pending.remove(done)
            val result = done.await()
            if (result is CXResult.Success) {
                pending.forEach { it.cancel() }
                // Quarantine is activated only when the hedge wins. A primary success never
                // activates it, even when the probe warranted a hedge.
                if (done === hedge) {
                    logger.w("Cache-bypass hedge won the init race; quarantining the system resolver for this boot")
                    quarantine.activate()
                }
                return@coroutineScope result
            }
            // Only a transport failure of the primary (timeout or I/O error) leaves the hedge
            // running. An HTTP error, a parse failure or an internal error is returned at once,
            // because a different resolver would get the same answer.
            if (done === primary && result is CXResult.Failure && !result.isTransportFailure()) {
                pending.forEach { it.cancel() }
                return@coroutineScope result
            }
        }

        val primaryResult = primary.await()
        // A non-null hedge result means a rescue attempt already ran and failed, so no second
        // rescue is made. The primary's failure is returned instead of the hedge's.
        if (hedge.await() != null) return@coroutineScope primaryResult
        if (!primaryResult.isTransportFailure()) return@coroutineScope primaryResult

        // This cast holds because isTransportFailure returned true, which only a Failure can do.
        val code = (primaryResult as CXResult.Failure).error.code
        logger.w("Init config fetch failed ($code); retrying once with cache-bypass DNS")
        val rescue = executeConfigRequest(rescueClient, request, RESCUE_TIMEOUT_MS)
        if (rescue is CXResult.Success) {
            val verdict = probeVerdict
            // The rescue retry can succeed with no suspect verdict, or with no verdict at all if
            // the probe never finished. Quarantine is set only on a suspect verdict, so a single
            // transient failure does not pin this boot to the rescue client.
            if (verdict != null && verdict.isSuspect) {
                logger.w("Cache-bypass rescue succeeded after $verdict; quarantining the system resolver for this boot")
                quarantine.activate()
            } else {
                logger.i("Cache-bypass rescue succeeded without resolver suspicion ($verdict); not quarantining")
            }
        }
        rescue
    }

    private fun CXResult<Config>.isTransportFailure(): Boolean {
        val error: CloudXError = (this as? CXResult.Failure)?.error ?: return false
        // Only timeouts and network errors backed by an IOException count as transport failures. A
        // NETWORK_ERROR built from an unexpected HTTP status has no cause, so it does not trigger
        // a rescue.
        return (error.code == CloudXErrorCode.NETWORK_TIMEOUT || error.code == CloudXErrorCode.NETWORK_ERROR) &&
            error.cause is IOException
    }

    internal suspend fun executeConfigRequest(
        client: OkHttpClient,
        request: Request,
        timeoutMs: Long,
    ): CXResult<Config> {
        val onNoContent = standardCloudXNoContentHandler()
        return withIOContext {
            try {
                // Retries are disabled here, so each attempt in the race or rescue path makes
                // exactly one network call.
                client.executeWithRetry(request, RetryStrategy.None, timeoutMs).use { response ->
                    val body = response.body?.string() ?: ""
                    when (response.code) {
                        // On success the raw body is kept alongside the parsed config.
                        200 -> when (val parsed = jsonToConfig(body)) {
                            is CXResult.Success -> CXResult.Success(parsed.value.copy(rawJson = body))
                            is CXResult.Failure -> parsed
                        }
                        204 -> onNoContent(response, body)
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $body")
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $body")
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $body")
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that losing or cancelled race branches stop instead
                // of reporting INTERNAL_ERROR.
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException must be caught before IOException because it is a
                // subclass. Timeouts map to NETWORK_TIMEOUT, and the exception is kept as cause
                // for isTransportFailure.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}

private const val INIT_TIMEOUT_MS = 15_000L
/**
 * Rescue and hedge attempts use the shorter 8 s limit. Init fetches on the primary client use 15
 * s.
 */
private const val RESCUE_TIMEOUT_MS = 8_000L
