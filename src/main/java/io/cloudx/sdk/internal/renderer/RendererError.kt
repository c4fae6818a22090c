/*
 * Describes the ways a WebView renderer can fail and turns each one into a CloudXError with code
 * ADAPTER_INTERNAL_ERROR. Each failure type sets its own Category and builds a readable message
 * from the renderer name. toCloudXError wraps that message in a RendererError.Exception, and that
 * exception's category, optional cause and optional errorCode let the reporting helpers recover
 * the failure kind from the CloudXError alone.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

internal interface RendererError {
    val category: Category
    val cause: Throwable?

    fun toCloudXError(): CloudXError

    enum class Category {
        LoadCallFailed,
        MainFrameLoadFailed,
        RenderProcessGone,
        DocumentStartScriptUnsupported,
        BridgeUnsupported,
        UnrecoverableWebViewError,
    }

    /**
     * Set as the cause of the resulting CloudXError. The reporting helpers check for this type and
     * read its category, cause and errorCode, so a CloudXError with any other cause yields null
     * for every renderer field.
     */
    class Exception(
        val category: Category,
        message: String,
        cause: Throwable? = null,
        val errorCode: Int? = null,
    ) : RuntimeException(message, cause)

    /**
     * Used when loading the creative HTML could not start. The original throwable becomes the
     * cause of the wrapping Exception, so its class name can later be reported as the error
     * domain.
     */
    data class LoadCallFailed(
        private val rendererName: String,
        override val cause: Throwable,
    ) : RendererError {
        /**
         * Declared in the body, so it takes no part in equals, hashCode or toString, which use
         * only the constructor properties.
         */
        override val category: Category = Category.LoadCallFailed

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName failed to start loading creative HTML."
            return toCloudXError(
                code = CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
                message = message,
                cause = Exception(category, message, cause),
            )
        }
    }

    data class UnrecoverableWebViewError(
        private val rendererName: String,
    ) : RendererError {
        override val category: Category = Category.UnrecoverableWebViewError
        /**
         * Can be set only inside this class. toCloudXError gives the wrapping Exception no cause,
         * so no error domain is reported for this failure.
         */
        override var cause: Throwable? = null
            private set

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName encountered an unrecoverable WebView error."
            return toCloudXError(
                code = CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
                message = message,
                cause = Exception(category, message),
            )
        }
    }

    data class MainFrameLoadFailed(
        private val rendererName: String,
        private val description: String,
        private val failingUrl: String,
        private val errorCode: Int? = null,
    ) : RendererError {
        override val category: Category = Category.MainFrameLoadFailed
        override var cause: Throwable? = null
            private set

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName main-frame load failed: $description ($failingUrl)"
            return toCloudXError(
                code = CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
                message = message,
                cause = Exception(category, message, errorCode = errorCode),
            )
        }
    }

    /**
     * emitRendererFailure tracks this failure under its own crash metric instead of the caller's
     * event name.
     */
    data class RenderProcessGone(
        private val rendererName: String,
    ) : RendererError {
        override val category: Category = Category.RenderProcessGone
        override var cause: Throwable? = null
            private set

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName render process exited unexpectedly."
            return toCloudXError(
                code = CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
                message = message,
                cause = Exception(category, message),
            )
        }
    }

    data class DocumentStartScriptUnsupported(
        private val rendererName: String,
    ) : RendererError {
        override val category: Category = Category.DocumentStartScriptUnsupported
        override var cause: Throwable? = null
            private set

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName requires WebView document-start script injection."
            return toCloudXError(
                code = CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
                message = message,
                cause = Exception(category, message),
            )
        }
    }

    data class BridgeUnsupported(
        private val rendererName: String,
    ) : RendererError {
        override val category: Category = Category.BridgeUnsupported
        override var cause: Throwable? = null
            private set

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName requires WebView web-message listeners for playback events."
            return toCloudXError(
                code = CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
                message = message,
                cause = Exception(category, message),
            )
        }
    }
}
