package io.cloudx.sdk.internal.renderer.vast

import android.os.Handler
import android.os.Looper
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.json.JSONException
import org.json.JSONObject

/**
 * Native end of the `CloudXVASTBridge` web message channel.
 *
 * The video harness posts one JSON object per player event, `{"event": "<name>", ...}`; times are
 * in seconds. Each event is handed to [handler] on the main thread. Messages that are not valid
 * JSON or name no known event are dropped and counted.
 */
internal class VastBridge(
    private val handler: VastBridgeHandler,
    private val rendererTelemetry: RendererTelemetry,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) {
    private val logger = CXLogger.forComponent("VastBridge")

    fun postMessage(message: String) {
        // Any parse failure drops the whole message; nothing is dispatched.
        val json = try {
            JSONObject(message)
        } catch (e: JSONException) {
            logger.w("Dropping malformed VAST bridge message (length=${message.length})")
            rendererTelemetry.track(INVALID_MESSAGE_METRIC, "malformed_json")
            return
        }
        // A missing "event" reads as an empty string and lands in the unknown-event branch.
        val dispatch: () -> Unit = when (val event = json.optString("event")) {
            "durationchange" -> json.secondsOrZero("duration").let { duration -> { handler.onDurationKnown(duration) } }
            "playing" -> handler::onPlaying
            "pause" -> handler::onPause
            "timeupdate" -> {
                val position = json.secondsOrZero("currentTime")
                val duration = json.secondsOrZero("duration");
                { handler.onTimeUpdate(position, duration) }
            }
            "ended" -> handler::onEnded
            "volumechange" -> {
                // A missing or non-numeric volume means full volume. NaN also becomes 1.0; other
                // values are clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
                val volume = json.optDouble("volume", 1.0).takeIf { !it.isNaN() }?.coerceIn(0.0, 1.0) ?: 1.0
                val muted = json.optBoolean("muted", false);
                { handler.onVolumeChange(volume, muted) }
            }
            "waiting" -> handler::onBufferingStart
            "canplay" -> handler::onBufferingFinish
            "error" -> {
                // has() keeps a missing code (null) apart from code 0. A non-numeric code still
                // reads as 0.
                val code = if (json.has("code")) json.optInt("code") else null
                val errorMessage = json.optString("message", "Video playback error");
                { handler.onVideoError(code, errorMessage) }
            }
            else -> {
                logger.w("Ignoring unknown VAST bridge event: $event")
                rendererTelemetry.track(INVALID_MESSAGE_METRIC, "unknown_event")
                return
            }
        }
        // Parsing runs on the caller's thread; only the handler call is moved to the main thread.
        mainHandler.post(dispatch)
    }

    /** A non-negative, finite number of seconds under [key], else zero. */
    private fun JSONObject.secondsOrZero(key: String): Duration {
        val value = optDouble(key, 0.0)
        // For example, 2.5 gives 2.5 s, while -3, NaN, Infinity and a missing key give zero.
        return if (value.isNaN() || value.isInfinite() || value <= 0.0) Duration.ZERO else value.seconds
    }

    private companion object {
        const val INVALID_MESSAGE_METRIC = "method_renderer_vast_bridge_invalid_message"
    }
}
