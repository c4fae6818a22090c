/*
 * Builds a crash report as JSON and stores it in private SharedPreferences, then posts it on a
 * later call to sendPendingCrash. cacheCrash writes the single pending slot synchronously, so a
 * newer crash replaces an older one. sendPendingCrash reads that slot, clears it, and hands the
 * posting to a background coroutine on the tracker's scope. The two methods share only that one
 * preferences key, so cacheCrash must run before a send can find anything.
 */
package io.cloudx.sdk.internal.telemetry

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Caches crash telemetry locally and sends on next app launch.
 */
internal class CrashTelemetryTracker(
    private val sdkBlock: SDKBlock,
    private val configPayload: String,
    private val endpointUrl: String?,
    private val api: CrashTelemetryApi,
    private val prefs: SharedPreferences,
    private val trustedClock: TrustedClock,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("CrashTelemetryTracker")
) {
    private val logger = CXLogger.forComponent("CrashTelemetryTracker")

    fun cacheCrash(message: String, stackTrace: String) {
        val payload = JSONObject().apply {
            // The timestamp comes from the injected TrustedClock, not the device clock, and
            // records when the crash was cached.
            put("header", newTelemetryHeader(clientTrustedTimestamp = trustedClock.now()))
            put("sdk", sdkBlock.toJson())
            // An empty config payload is left out, so the field is absent rather than an empty
            // string.
            if (configPayload.isNotEmpty()) {
                put("configTelemetryPayload", configPayload)
            }
            put("message", message)
            put("stackTrace", stackTrace)
        }
        // Synchronous write so the crash survives the process going down
        prefs.edit().putString(KEY_PENDING_CRASH, payload.toString()).commit()
        logger.d("Crash cached for next launch: $message")
    }

    fun sendPendingCrash() {
        // With no endpoint the method returns before reading, so the cached crash stays stored for
        // a later call.
        if (endpointUrl == null) return
        val raw = prefs.getString(KEY_PENDING_CRASH, null) ?: return
        // The key is cleared before sending, so each cached crash is posted at most once, whether
        // or not the post succeeds.
        prefs.edit().remove(KEY_PENDING_CRASH).apply()
        logger.d("Found pending crash, sending telemetry")
        scope.launch {
            // The stored text is parsed only inside the coroutine, so malformed JSON never throws
            // to the caller.
            val payload = runCatching { JSONObject(raw) }.getOrNull()
            if (payload == null) {
                logger.w("Discarding corrupt pending crash payload")
                return@launch
            }
            // The parsed object is posted to the same endpoint checked above.
            val result = api.post(endpointUrl, payload)
            when (result) {
                is CXResult.Success -> logger.d("Crash telemetry sent successfully")
                is CXResult.Failure -> logger.w("Crash telemetry send failed: ${result.error.formattedMessage}")
            }
        }
    }

    companion object {
        private const val PREFS_NAME = "cloudx_crash_telemetry_store"
        private const val KEY_PENDING_CRASH = "pending_crash"

        /**
         * The tracker built here uses the default IO scope and the preferences file named by
         * PREFS_NAME.
         */
        fun create(
            context: Context,
            sdkBlock: SDKBlock,
            configPayload: String,
            endpointUrl: String?,
            api: CrashTelemetryApi,
            trustedClock: TrustedClock
        ): CrashTelemetryTracker {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return CrashTelemetryTracker(sdkBlock, configPayload, endpointUrl, api, prefs, trustedClock)
        }
    }
}
