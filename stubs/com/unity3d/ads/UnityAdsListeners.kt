// Plain stand-in for the Unity Ads SDK (not the real SDK), for building and running this project.
package com.unity3d.ads

interface IUnityAdsInitializationListener {
    fun onInitializationComplete()
    fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String)
}

interface IUnityAdsTokenListener {
    /** The token, or null when none can be made (SDK not initialized). */
    fun onUnityAdsTokenReady(token: String?)
}

/** Asks for a token for one ad format. */
class TokenConfiguration(val adFormat: AdFormat)
