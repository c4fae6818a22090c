/*
 * Turns a CloudXError back into renderer telemetry fields. If its cause is a
 * RendererError.Exception, the category maps to a reason string that matches iOS, the wrapped
 * cause's class name becomes the error domain, and the stored errorCode becomes the error code;
 * for any other cause all three are null. emitRendererFailure combines these fields in a single
 * track call.
 */
@file:JvmName("RendererErrorKt")

package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXError

/**
 * Three categories share "RenderingFailure", and each of the others has its own string; for
 * example, MainFrameLoadFailed gives "NetworkFailure".
 */
internal fun RendererError.Category.toIosCanonicalReason(): String = when (this) {
    RendererError.Category.LoadCallFailed,
    RendererError.Category.UnrecoverableWebViewError,
    RendererError.Category.DocumentStartScriptUnsupported -> "RenderingFailure"
    RendererError.Category.MainFrameLoadFailed -> "NetworkFailure"
    RendererError.Category.BridgeUnsupported -> "bridge_unsupported"
    RendererError.Category.RenderProcessGone -> "webcontent_terminated"
}

internal fun CloudXError.toRendererReason(): String? = when (val exception = cause) {
    is RendererError.Exception -> exception.category.toIosCanonicalReason()
    else -> null
}

internal fun CloudXError.toRendererErrorDomain(): String? = when (val exception = cause) {
    is RendererError.Exception -> (exception as? Throwable)?.cause?.javaClass?.name
    else -> null
}

internal fun CloudXError.toRendererErrorCode(): Int? = when (val exception = cause) {
    is RendererError.Exception -> exception.errorCode
    else -> null
}

/**
 * Emits renderer load failures with the same reason vocabulary as iOS.
 *
 * WebView load failures are rendering failures, main-frame navigation failures are network failures, and
 * crashed WebViews are reported under renderer_webview_crash regardless of where the crash occurred.
 */
internal fun emitRendererFailure(
    rendererTelemetry: RendererTelemetry,
    error: CloudXError,
    event: String,
    reason: String,
) {
    // A crash replaces the caller's metric name. For example, a RenderProcessGone error sent with
    // event "e" is tracked as renderer_webview_crash with reason webcontent_terminated. An error
    // not built by a renderer keeps the caller's event and reason.
    val exception = error.cause as? RendererError.Exception
    val isRendererCrash = exception?.category == RendererError.Category.RenderProcessGone
    val metricName = if (isRendererCrash) "renderer_webview_crash" else event
    rendererTelemetry.track(
        metricName = metricName,
        reason = error.toRendererReason() ?: if (isRendererCrash) {
            "webcontent_terminated"
        } else {
            reason
        },
        errorDomain = error.toRendererErrorDomain(),
        errorCode = error.toRendererErrorCode(),
    )
}
