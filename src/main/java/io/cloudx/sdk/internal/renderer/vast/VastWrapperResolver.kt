package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resolves a VAST `<Wrapper>` chain into a single `<Inline>` [VastAd].
 *
 * Up to [MAX_WRAPPER_DEPTH] wrappers are followed; a longer chain fails with IAB code 302.
 *
 * Wrapper fetches use their own client with `followSslRedirects(false)` (redirects between HTTPS and HTTP are not followed and
 * fail as IAB 300) and a hard ceiling of [MAX_WRAPPER_RESPONSE_BYTES] on response body size (an oversized response is an IAB 300 error).
 */
internal class VastWrapperResolver(
    private val parser: VastParser,
    httpClient: OkHttpClient,
    fetchTimeout: Duration = WRAPPER_FETCH_TIMEOUT,
) {

    // Wrapper fetches get a total call timeout and do not follow redirects across HTTP/HTTPS.
    private val httpClient: OkHttpClient = httpClient.newBuilder()
        .callTimeout(fetchTimeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        .followSslRedirects(false)
        .build()

    /**
     * Parse [rootXml] — and every wrapper it points to — down to an `<Inline>`.
     *
     * @return the resolved ad (already merged, ready to render) plus the observed wrapper depth, or a [CXResult.Failure].
     */
    suspend fun resolve(rootXml: String): CXResult<VastResolvedAd> {
        var xml = rootXml
        val wrappers = mutableListOf<VastAd>()
        var depth = 0 // number of wrapper documents traversed so far

        while (true) {
            // A parse failure of a fetched document still collects error URLs from the wrappers
            // that led to it.
            val parsed = when (val result = parser.parse(xml)) {
                is CXResult.Failure -> return withWrapperErrorUrls(result, wrappers)
                is CXResult.Success -> result.value
            }
            when (parsed) {
                is VastDocument.Inline -> {
                    // depth is the count of wrappers traversed; a direct Inline resolves with
                    // depth 0 and is returned unmerged.
                    return VastResolvedAd(flatten(parsed.ad, wrappers), depth).toSuccess()
                }

                is VastDocument.Wrapper -> {
                    wrappers += parsed.wrapperAd
                    // The wrapper is recorded before the depth check, so its error URLs are
                    // included in the 302 failure; with MAX_WRAPPER_DEPTH 5, the sixth wrapper
                    // fails.
                    depth++
                    if (depth > MAX_WRAPPER_DEPTH) {
                        return withWrapperErrorUrls(
                            vastFailure(
                                vastErrorCode = 302,
                                message = "VAST wrapper chain exceeds $MAX_WRAPPER_DEPTH levels.",
                            ),
                            wrappers,
                        )
                    }
                    // The next iteration parses the fetched document, so each loop step handles
                    // one level of the chain.
                    xml = when (val fetched = fetch(parsed.adTagUri)) {
                        is CXResult.Failure -> return withWrapperErrorUrls(fetched, wrappers)
                        is CXResult.Success -> fetched.value
                    }
                }
            }
        }
    }

    /** Append the `<Error>` URLs collected from already-parsed wrappers to a failure raised anywhere later in the chain. */
    private fun withWrapperErrorUrls(
        failure: CXResult.Failure,
        wrappers: List<VastAd>,
    ): CXResult.Failure {
        // Only failures wrapping a VastException can carry wrapper error URLs; any other failure
        // is returned unchanged, and so is one where the chain has no error URLs at all.
        val vastException = failure.error.cause as? VastException ?: return failure
        // URLs already carried by the exception come first, then those of every wrapper parsed so
        // far, so a failure deep in the chain still reports to all outer wrappers; distinct()
        // keeps the first occurrence.
        val errorUrls = (vastException.wrapperErrorUrls + wrappers.flatMap { it.errorUrls }).distinct()
        if (errorUrls.isEmpty()) return failure
        return vastFailure(
            vastErrorCode = vastException.vastErrorCode,
            message = vastException.message ?: "VAST wrapper error",
            cause = vastException.cause,
            wrapperErrorUrls = errorUrls,
        )
    }

    /** GET a wrapper document, enforcing HTTPS, the redirect policy, a hard body-size ceiling and charset-aware decoding. */
    private suspend fun fetch(adTagUri: String): CXResult<String> {
        if (!adTagUri.startsWith("https://", ignoreCase = true)) {
            return vastFailure(
                vastErrorCode = 300,
                message = "VASTAdTagURI must be HTTPS: $adTagUri",
            )
        }
        val url = adTagUri.toHttpUrlOrNull()
            ?: return vastFailure(vastErrorCode = 300, message = "Invalid VASTAdTagURI: $adTagUri")

        return withIOContext {
            try {
                // execute() blocks, hence withIOContext; use() closes the response on every return
                // path, including early failures.
                httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                    if (!response.isSuccessful) {
                        return@withIOContext vastFailure(
                            vastErrorCode = 300,
                            message = "Wrapper fetch returned HTTP ${response.code}.",
                        )
                    }
                    val body = response.body
                        ?: return@withIOContext vastFailure(
                            vastErrorCode = 300,
                            message = "Wrapper fetch returned an empty body.",
                        )
                    // Bound the read before buffering so an unbounded stream cannot exhaust memory.
                    val source = body.source()
                    // request(n) returns true only if at least n bytes are buffered, so asking for
                    // one byte past the ceiling detects an oversized body while reading at most 2
                    // MB + 1 bytes; a body of exactly 2,097,152 bytes passes.
                    if (source.request(MAX_WRAPPER_RESPONSE_BYTES + 1L)) {
                        return@withIOContext vastFailure(
                            vastErrorCode = 300,
                            message = "Wrapper response exceeds $MAX_WRAPPER_RESPONSE_BYTES bytes.",
                        )
                    }
                    // Charset from the Content-Type header, UTF-8 otherwise.
                    val charset = body.contentType()?.charset(StandardCharsets.UTF_8) ?: StandardCharsets.UTF_8
                    // readString consumes the buffer already filled by request(), so the body is
                    // read at most once and never beyond the ceiling.
                    source.buffer.readString(charset).toSuccess()
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of becoming a VAST
                // failure.
                throw e
            } catch (e: InterruptedIOException) {
                // Caught before IOException because InterruptedIOException is a subclass; a call
                // timeout surfaces here and maps to 301 rather than the generic 300.
                vastFailure(301, "Wrapper fetch timed out: $adTagUri", e)
            } catch (e: IOException) {
                vastFailure(300, "Wrapper fetch failed: ${e.message}", e)
            }
        }
    }

    /**
     * Merge the `<Wrapper>` documents into the `<Inline>` ad, producing a [VastAd] the renderer can consume directly.
     *
     * Merge rules:
     * - impressions, errors, viewable impressions and verifications: wrapper entries followed by Inline entries, de-duplicated and order preserved.
     * - tracking: union across every wrapper and the Inline, keyed by event, de-duplicated.
     * - progress: union across every wrapper and the Inline, keyed by offset, de-duplicated.
     * - click tracking: wrapper URLs followed by Inline URLs, de-duplicated.
     * - companions: Inline companions followed by wrapper companions, de-duplicated.
     * - everything else in the linear is kept from the Inline.
     */
    private fun flatten(inline: VastAd, wrappers: List<VastAd>): VastAd {
        // With no wrappers the Inline is already final and is returned as is.
        if (wrappers.isEmpty()) return inline

        // Tracking: group by event across the whole chain, wrappers first, then the Inline.
        val tracking = mutableMapOf<VastTrackingEvent, MutableList<String>>()
        (wrappers + inline).forEach { ad ->
            ad.linear.trackingEvents.forEach { (event, urls) ->
                tracking.getOrPut(event) { mutableListOf() } += urls
            }
        }
        // Progress: group by offset across the whole chain, wrappers first, then the Inline.
        val progressEvents = LinkedHashMap<VastSkipOffset, MutableList<String>>()
        (wrappers + inline).forEach { ad ->
            ad.linear.progressEvents.forEach { event ->
                progressEvents.getOrPut(event.offset) { mutableListOf() } += event.urls
            }
        }
        // Wrappers come first in chain order, then the Inline; distinct() drops repeats while
        // keeping first positions, e.g. [a, b] + [b, c] gives [a, b, c].
        val impressions = (wrappers.flatMap { it.impressionUrls } + inline.impressionUrls).distinct()
        val errors = (wrappers.flatMap { it.errorUrls } + inline.errorUrls).distinct()
        val viewable = (wrappers.flatMap { it.viewableImpressionUrls } + inline.viewableImpressionUrls).distinct()
        // Verifications: wrapper entries first, then the Inline, de-duped across the chain.
        val verifications = (wrappers.flatMap { it.verifications } + inline.verifications).distinct()
        // Companions: Inline first, then wrappers in chain order, de-duped.
        val companions = (inline.companions + wrappers.flatMap { it.companions }).distinct()

        // Click tracking unions across the chain (wrapper URLs first, then Inline), de-duped and order-preserving;
        // the click-through and the rest of the linear stay the Inline's.
        val linear = inline.linear.copy(
            trackingEvents = tracking.mapValues { it.value.distinct() },
            progressEvents = progressEvents.map { VastProgressEvent(offset = it.key, urls = it.value.distinct()) },
            clickTrackingUrls = (wrappers.flatMap { it.linear.clickTrackingUrls } + inline.linear.clickTrackingUrls).distinct(),
        )

        // Fields not listed, such as the click-through and media, come from the Inline only.
        return inline.copy(
            impressionUrls = impressions,
            errorUrls = errors,
            viewableImpressionUrls = viewable,
            linear = linear,
            companions = companions,
            verifications = verifications,
        )
    }

    /**
     * Changing these limits changes which chains fail with 302 and which responses fail with 300.
     */
    internal companion object {
        /** Maximum number of `<Wrapper>` documents in a chain; a sixth wrapper is IAB error 302. */
        const val MAX_WRAPPER_DEPTH = 5

        /** Maximum wrapper response body size in bytes (2 MB). */
        const val MAX_WRAPPER_RESPONSE_BYTES = 2 * 1024 * 1024

        /** Call timeout applied to each wrapper fetch. */
        val WRAPPER_FETCH_TIMEOUT: Duration = 5.seconds
    }
}
