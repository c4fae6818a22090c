package io.cloudx.sdk.internal.renderer

/**
 * Opens a click-through URL outside the ad. The result is a failure when nothing could open it.
 */
internal interface ExternalLinkHandler {
    /**
     * Failure is reported through the Result, so callers must check it rather than catch.
     */
    operator fun invoke(url: String): Result<Unit>
}
