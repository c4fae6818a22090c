/*
 * Passes each end-card click-through and tap time to the host ad, returning its answer.
 */
package io.cloudx.sdk.internal.renderer.vast

internal class EndCardClickRouter(private val host: VastFullscreenAd) :
    (String, Long) -> Boolean {
    override fun invoke(clickThrough: String, tapAtMs: Long): Boolean =
        host.routeEndCardCreativeClick(clickThrough, tapAtMs)
}
