/*
 * Closes the banner's media lease, if one was ever acquired.
 */
package io.cloudx.sdk.internal.renderer.vast

internal class DestroyLeaseCloser(
    private val banner: VastBidBanner,
) {
    suspend operator fun invoke() {
        banner.mediaLease?.close()
    }
}
