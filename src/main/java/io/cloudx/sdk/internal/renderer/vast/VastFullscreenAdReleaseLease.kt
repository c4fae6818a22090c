/*
 * Closes the ad's media lease, doing nothing when none is held.
 */
package io.cloudx.sdk.internal.renderer.vast

internal fun VastFullscreenAd.releaseMediaLease() { mediaLease?.close() }
