package io.cloudx.example

import android.os.Looper
import com.unity3d.player.UnityPlayer
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.jni_bridge.UnityBridge
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Unity's part: a game's scripts call [UnityBridge] (through JNI, here directly) with the activity
 * that [UnityPlayer] holds: initialize, a banner at the bottom of the screen, an interstitial at a
 * level's end. Every listener callback is logged with a "unity:" prefix.
 */
fun runUnityPart(activity: ExampleActivity) {
    // The bridge works on the activity UnityPlayer holds, so this must be set before any bridge
    // call.
    UnityPlayer.currentActivity = activity
    // One listener takes every initialization, banner, interstitial and revenue callback.
    val listener = UnityListener(activity)

    UnityBridge.initialize("example-app-key", "unity-example-1.0", listener)
    // The prefix matches both "initialized" and "initialization failed", so the run goes on after
    // either.
    awaitLog(activity) { it.startsWith("unity: initializ") }

    UnityBridge.createHorizontalBanner("banner-main", "BottomCenter", listener, listener)
    UnityBridge.loadBanner("banner-main")
    // Matches both "loaded" and "load failed". Show is called either way.
    awaitLog(activity) { it.startsWith("unity: banner-main load") }
    UnityBridge.showBanner("banner-main")

    UnityBridge.loadInterstitial("interstitial-main", listener, listener)
    awaitLog(activity) { it.startsWith("unity: interstitial-main load") }
    // Without a loaded interstitial, the rest of the run is skipped, including destroyBanner.
    if (!UnityBridge.isInterstitialReady("interstitial-main")) return
    UnityBridge.showInterstitial("interstitial-main", "level-end", null)
    // Robolectric starts no activity by itself: this plays the system's part for the ad's
    // full-screen activity, and then the player's, who watches until the ad offers to close (its
    // default close delay, 5 s) and leaves it with back.
    awaitLog(activity) { shadowOf(activity).peekNextStartedActivity() != null }
    val adActivity = startNextActivity(activity)
    awaitLog(activity) { it.startsWith("unity: interstitial-main display") }
    // Moves the looper's clock by the close delay, so the back press comes once the ad can be
    // closed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    @Suppress("DEPRECATION")
    adActivity.onBackPressed()
    awaitLog(activity) { it.startsWith("unity: interstitial-main hidden") }
    // The banner is destroyed only after the interstitial has closed.
    UnityBridge.destroyBanner("banner-main")
}

/** What the Unity plug-in forwards to the game's C# callbacks; here each one is logged. */
private class UnityListener(private val activity: ExampleActivity) : CloudXInitializationListener,
    CloudXAdViewListener, CloudXInterstitialListener, CloudXAdRevenueListener {

    /**
     * The prefix lets the run's awaits tell these lines apart from the activity's own.
     */
    private fun log(line: String) = activity.log("unity: $line")

    override fun onInitialized(configuration: CloudXSdkConfiguration) = log("initialized")
    override fun onInitializationFailed(cloudXError: CloudXError) =
        log("initialization failed: ${cloudXError.formattedMessage}")

    /**
     * Lines start with the ad unit id, which the awaits match on.
     */
    override fun onAdLoaded(cloudXAd: CloudXAd) = log("${cloudXAd.adUnitId} loaded from ${cloudXAd.networkName}")
    override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) =
        log("$adUnitId load failed: ${cloudXError.formattedMessage}")

    override fun onAdClicked(cloudXAd: CloudXAd) = log("${cloudXAd.adUnitId} clicked")
    override fun onAdExpanded(cloudXAd: CloudXAd) = log("${cloudXAd.adUnitId} expanded")
    override fun onAdCollapsed(cloudXAd: CloudXAd) = log("${cloudXAd.adUnitId} collapsed")
    override fun onAdDisplayed(cloudXAd: CloudXAd) = log("${cloudXAd.adUnitId} displayed")
    override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) =
        log("${cloudXAd.adUnitId} display failed: ${cloudXError.formattedMessage}")

    override fun onAdHidden(cloudXAd: CloudXAd) = log("${cloudXAd.adUnitId} hidden")
    override fun onAdRevenuePaid(cloudXAd: CloudXAd) = log("${cloudXAd.adUnitId} revenue ${cloudXAd.revenue} USD")
}
