package io.cloudx.sdk

/**
 * Listener of a [CloudXAppOpenAd]; adds nothing to the fullscreen events.
 */
interface CloudXAppOpenListener : CloudXFullscreenAdListener
