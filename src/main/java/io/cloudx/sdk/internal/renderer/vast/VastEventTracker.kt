package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.util.withIOContext
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fires VAST tracking beacons as plain HTTPS `GET`s.
 *
 * - **Fire-once:** each URL is fired at most once per event key; [wasRequested] reports whether any
 *   URLs were ever passed for an event key.
 * - **Scheme:** only `https` trackers are fired; `http` and any other scheme (`javascript:`, `data:`, …)
 *   are **dropped**, never loaded.
 * - **URL length:** a URL over [MAX_TRACKER_URL_LENGTH] after macro substitution is **dropped**.
 * - Redirects between `http` and `https` are not followed.
 */
internal class VastEventTracker(
    httpClient: OkHttpClient,
    private val scope: CoroutineScope,
    private val telemetry: RendererTelemetry,
) {
    /**
     * followSslRedirects(false) stops redirects that switch between http and https; redirects
     * within one scheme still follow the client's own setting.
     */
    private val httpClient: OkHttpClient =
        httpClient.newBuilder().followSslRedirects(false).build()
    /**
     * Keys are "eventKey|url", so the same URL can still fire once under each distinct event key.
     */
    private val firedKeys = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    private val requestedEventKeys =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    fun wasRequested(eventKey: String): Boolean = eventKey in requestedEventKeys

    /** Fires every URL for a lifecycle [event], substituting [macros] into each URL. */
    fun fireTrackingEvent(
        event: VastTrackingEvent,
        urls: List<String>,
        macros: VastMacroValues,
    ) {
        fire(event.xmlName, urls, macros)
    }

    fun fireImpressions(
        urls: List<String>,
        macros: VastMacroValues,
    ) {
        fire(IMPRESSION_KEY, urls, macros)
    }

    fun fireViewableImpressions(
        urls: List<String>,
        macros: VastMacroValues,
    ) {
        fire(VIEWABLE_IMPRESSION_KEY, urls, macros)
    }

    fun fireProgress(
        urls: List<String>,
        macros: VastMacroValues,
    ) {
        fire(PROGRESS_KEY, urls, macros)
    }

    fun fireClickTrackings(
        urls: List<String>,
        macros: VastMacroValues,
    ) {
        fire(CLICK_KEY, urls, macros)
    }

    fun fireError(
        errorUrls: List<String>,
        vastErrorCode: Int,
        assetUri: String?,
    ) {
        // The error code is part of the key, so one error URL can fire once for each distinct
        // code.
        fire(
            ERROR_KEY + ":" + vastErrorCode,
            errorUrls,
            VastMacroValues(null, assetUri, vastErrorCode),
        )
    }

    /**
     * Fires each URL in [urls] at most once per [eventKey], substituting [macros]. Non-`https`,
     * over-long or invalid URLs are dropped (logged); a failed beacon is dropped and logged.
     */
    private fun fire(
        eventKey: String,
        urls: List<String>,
        macros: VastMacroValues,
    ) {
        if (urls.isNotEmpty()) {
            // Recorded even when every URL is later dropped, so wasRequested reports that URLs
            // were passed, not that a beacon was sent.
            requestedEventKeys.add(eventKey)
        }
        urls.forEach { url ->
            if (!firedKeys.add("$eventKey|$url")) return@forEach
            // Scheme is checked on the raw template before macro substitution; a URL with no colon
            // yields an empty scheme and is dropped as disallowed.
            val scheme = url.trim().substringBefore(':', "").lowercase()
            when (scheme) {
                "https" -> Unit
                "http" -> {
                    drop(eventKey, "https_required")
                    return@forEach
                }

                else -> {
                    drop(eventKey, "disallowed_scheme")
                    return@forEach
                }
            }
            val resolved = VastMacros.substitute(url, macros)
            // The limit applies after substitution because macro values can lengthen the URL.
            if (resolved.length > MAX_TRACKER_URL_LENGTH) {
                drop(eventKey, "url_length_exceeded")
                return@forEach
            }
            if (resolved.toHttpUrlOrNull() == null) {
                drop(eventKey, "invalid_url")
                return@forEach
            }
            // Each beacon runs in its own coroutine on the given scope, so fire returns without
            // waiting and beacons may finish in any order.
            scope.launch { fireBeacon(eventKey, resolved) }
        }
    }

    /** Logs a dropped tracker URL and counts the drop in telemetry. */
    private fun drop(
        eventKey: String,
        reason: String,
    ) {
        telemetry.track("renderer_vast_tracker_dropped", reason)
        CXLogger.d(TAG, "Dropped VAST tracker for '$eventKey': $reason")
    }

    private suspend fun fireBeacon(
        eventKey: String,
        url: String,
    ) = withIOContext {
        try {
            val request =
                Request.Builder()
                    .url(url)
                    .get()
                    .build()
            httpClient.newCall(request).execute().use { response ->
                if (response.code in 200..399) {
                    CXLogger.d(TAG, "Fired VAST '$eventKey' beacon.")
                } else {
                    drop(eventKey, "http_failure")
                }
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being logged as a failed
            // beacon.
            throw ce
        } catch (e: Exception) {
            // A failed beacon is not retried, since its key is already in firedKeys.
            drop(eventKey, "http_failure")
            CXLogger.d(TAG, "VAST '$eventKey' beacon failed: ${e.message}")
        }
    }

    internal companion object {
        /** Trackers longer than this after substitution are dropped. */
        const val MAX_TRACKER_URL_LENGTH = 10_240
        const val IMPRESSION_KEY = "impression"
        const val VIEWABLE_IMPRESSION_KEY = "viewableImpression"
        const val PROGRESS_KEY = "progress"
        const val CLICK_KEY = "click"
        const val ERROR_KEY = "error"
        private const val TAG = "VastEventTracker"
    }
}
