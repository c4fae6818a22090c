package io.cloudx.sdk.internal.renderer.mraid

import android.os.Handler
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import org.json.JSONException
import org.json.JSONObject

/**
 * Native end of the `CloudXMRAIDBridge` web message channel.
 *
 * The MRAID runtime posts one JSON object per call, `{"method": "<name>", ...arguments}`. Each
 * message is decoded and handed to [handler] on [mainHandler]'s thread; once handled, the runtime
 * is told through `mraid._internal.nativeCallComplete(method)` so it can send its next queued call.
 * Messages that are not valid JSON or carry no method are dropped and counted.
 */
internal class MraidBridge(
    private val handler: MraidBridgeHandler,
    private val webViewProvider: () -> MraidWebView,
    private val mainHandler: Handler,
    private val rendererTelemetry: RendererTelemetry,
) {
    private val logger = CXLogger.forComponent("MraidBridge")

    /**
     * Validation runs on the caller's thread. Only a well-formed message with a method is posted
     * to the main thread.
     */
    fun postMessage(message: String) {
        val json = try {
            JSONObject(message)
        } catch (e: JSONException) {
            logger.w("Dropping malformed MRAID bridge message (length=${message.length})")
            rendererTelemetry.track(INVALID_MESSAGE_METRIC, "malformed_json")
            return
        }
        // optString yields an empty string for a missing key, so an absent and an empty method are
        // both dropped.
        val method = json.optString(KEY_METHOD)
        if (method.isEmpty()) {
            logger.w("Dropping MRAID bridge message without a method")
            rendererTelemetry.track(INVALID_MESSAGE_METRIC, "missing_method")
            return
        }
        // nativeCallComplete follows every posted message, unknown methods included, so the
        // runtime's queue keeps moving.
        mainHandler.post {
            dispatch(method, json)
            // The guard turns the call into a no-op when the page has no MRAID runtime, for
            // example after navigation.
            webViewProvider().runJavaScript(
                "if(window.mraid&&window.mraid._internal&&window.mraid._internal.nativeCallComplete)" +
                    "{window.mraid._internal.nativeCallComplete(${toJavaScriptArgument(method)});}",
            )
        }
    }

    private fun dispatch(method: String, json: JSONObject) {
        // Missing arguments take defaults: url, mediaType, src and error become empty strings,
        // allowOrientationChange becomes true, and forceOrientation becomes "none".
        when (method) {
            "open" -> handler.onOpen(json.optString("url"))
            "close" -> handler.onClose()
            "unload" -> handler.onUnload()
            "contentError" -> handler.onContentError(
                json.optString("mediaType"),
                json.optString("src"),
                json.optString("error"),
            )
            "setOrientationProperties" -> handler.onSetOrientationProperties(
                json.optBoolean("allowOrientationChange", true),
                json.optString("forceOrientation", "none"),
            )
            "expand", "resize", "useCustomClose" -> handler.onUnsupportedFeature(method)
            else -> {
                logger.w("Ignoring unknown MRAID bridge method: $method")
                rendererTelemetry.track(INVALID_MESSAGE_METRIC, "unknown_method")
            }
        }
    }

    private companion object {
        const val KEY_METHOD = "method"
        const val INVALID_MESSAGE_METRIC = "method_renderer_mraid_bridge_invalid_message"
    }
}
