/*
 * Holds fixed reason strings for renderer failures and teardowns, kept as compile-time constants
 * so callers share one spelling.
 */
package io.cloudx.sdk.internal.renderer

internal object RendererFailureReason {
    const val LOADING_INDICATOR_TIMEOUT = "loading_indicator_timeout"
    const val INITIAL_LOAD_FAILURE = "initial_load_failure"
    const val WEBCONTENT_TERMINATED = "webcontent_terminated"
    const val POST_LOAD_FAILURE = "post_load_failure"
    const val BRIDGE_UNSUPPORTED = "bridge_unsupported"
    const val USER_ACTIVATION_REQUIRED = "user_activation_required"
    const val EXTERNAL_OPEN_FAILED = "external_open_failed"
    const val DISALLOWED_SCHEME = "disallowed_scheme"
    const val SIZE_LIMIT_EXCEEDED = "size_limit_exceeded"
    const val EMPTY_ADM = "empty_adm"
    /**
     * Most values are lower snake case, but NETWORK_FAILURE and RENDERING_FAILURE below use Pascal
     * case; the value string, not the constant name, is the text callers pass on, so keep the
     * values as they are when renaming constants.
     */
    const val PRESENTATION_FAILURE = "presentation_failure"
    // Generic network failure.
    const val NETWORK_FAILURE = "NetworkFailure"
    // Rendering/paint failure.
    const val RENDERING_FAILURE = "RenderingFailure"
    /** Unauthorized attempt to unmute muted inline video. */
    const val INLINE_VIDEO_UNMUTE_UNAUTHORIZED = "inline_video_unmute_unauthorized"

    // Teardown reason for legacy callbacks.
    const val LEGACY_CALLBACK = "legacy_callback"
}
