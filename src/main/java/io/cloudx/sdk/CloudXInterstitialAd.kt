package io.cloudx.sdk

/**
 * Represents an interstitial ad that can be loaded and displayed to users.
 *
 * CloudXInterstitialAd provides functionality for managing interstitial ads, including
 * loading, displaying, and lifecycle management. The interface extends the base
 * fullscreen ad functionality with interstitial-specific listener handling.
 *
 * @see CloudXFullscreenAd
 * @see CloudXInterstitialListener
 */
interface CloudXInterstitialAd : CloudXFullscreenAd<CloudXInterstitialListener>
