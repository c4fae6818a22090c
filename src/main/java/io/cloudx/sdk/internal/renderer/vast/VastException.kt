package io.cloudx.sdk.internal.renderer.vast

/**
 * VAST failure carrying the VAST [vastErrorCode] to report through the
 * `[ERRORCODE]` macro.
 *
 * [wrapperErrorUrls] holds the wrapper `<Error>` URIs collected while the
 * wrapper chain was resolved; it is empty for failures outside wrapper
 * resolution.
 */
class VastException(
    val vastErrorCode: Int,
    message: String,
    cause: Throwable? = null,
    val wrapperErrorUrls: List<String> = emptyList(),
) : RuntimeException(message, cause)
