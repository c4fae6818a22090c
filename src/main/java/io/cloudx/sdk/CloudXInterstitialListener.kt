package io.cloudx.sdk

/**
 * Listener of a [CloudXInterstitialAd]; adds nothing to the fullscreen events.
 */
interface CloudXInterstitialListener : CloudXFullscreenAdListener
