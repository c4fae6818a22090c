/*
 * Zero-argument Boolean function delegating to the activity companion's dismissCurrent.
 */
package io.cloudx.sdk.internal.renderer.vast

internal class VastDismissCurrentFunction(private val host: VastAdActivity.Companion) :
    () -> Boolean {
    override fun invoke(): Boolean = host.dismissCurrent()
}
