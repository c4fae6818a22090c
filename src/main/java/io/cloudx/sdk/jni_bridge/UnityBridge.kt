/*
 * Exposes the CloudX ad SDK to Unity as static methods on one object, each handing its arguments
 * to JniBridge and returning JniBridge's result. Initialization, every create and load call, and
 * the full-screen show calls also pass the Unity player's current activity. Banner and MREC show,
 * hide, refresh and setter calls name the ad only by adUnitId. Interstitial, app open and rewarded
 * ads take placement and custom data at show time, whereas banners and MRECs take them through
 * separate setters. The object holds no state besides its logger.
 */
package io.cloudx.sdk.jni_bridge

import androidx.annotation.Keep

import com.unity3d.player.UnityPlayer

import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger

import kotlin.jvm.JvmStatic

@Keep
object UnityBridge {

    /**
     * Used only by reportRevenueData; the forwarding methods here log nothing themselves.
     */
    private val logger = CXLogger.forComponent("UnityBridge")

    /**
     * This is a getter rather than a stored value, so each call reads UnityPlayer.currentActivity
     * afresh. It uses whichever activity Unity holds at that moment instead of one captured when
     * the object was first loaded.
     */
    private val activity
        get() = UnityPlayer.currentActivity

    /** Metadata/version */

    @Keep
    @JvmStatic
    fun getVersion() = JniBridge.getVersion()

    /** Global state */

    @Keep
    @JvmStatic
    fun isInitialized() = JniBridge.isInitialized()

    /**
     * pluginVersion may be null, and the activity is read at call time, like in every other
     * activity-taking method here.
     */
    @Keep
    @JvmStatic
    fun initialize(
        appKey: String,
        pluginVersion: String?,
        listener: CloudXInitializationListener
    ) = JniBridge.initialize(activity, appKey, pluginVersion, listener)

    /**
     * The level arrives as a name string; turning it into a level, including any unknown name, is
     * left to JniBridge.
     */
    @Keep
    @JvmStatic
    fun setMinLogLevel(logLevelName: String) =
        JniBridge.setMinLogLevel(logLevelName)

    /**
     * Consent and do-not-sell states travel as plain Ints, and this layer neither checks nor
     * converts them.
     */
    @Keep
    @JvmStatic
    fun setHasUserConsentState(state: Int) =
        JniBridge.setHasUserConsentState(state)

    @Keep
    @JvmStatic
    fun setDoNotSellState(state: Int) =
        JniBridge.setDoNotSellState(state)

    @Keep
    @JvmStatic
    fun setHashedUserId(hashedUserId: String) =
        JniBridge.setHashedUserId(hashedUserId)

    /**
     * User-level and app-level key-value pairs are forwarded through separate calls, while
     * clearAllKeyValues below takes no arguments.
     */
    @Keep
    @JvmStatic
    fun setUserKeyValue(key: String, value: String) =
        JniBridge.setUserKeyValue(key, value)

    @Keep
    @JvmStatic
    fun setAppKeyValue(key: String, value: String) =
        JniBridge.setAppKeyValue(key, value)

    @Keep
    @JvmStatic
    fun clearAllKeyValues() = JniBridge.clearAllKeyValues()

    /**
     * This is the one method with its own body. It logs the raw JSON before forwarding and the
     * Boolean after, then returns that same Boolean, so Unity sees exactly JniBridge's answer.
     */
    @Keep
    @JvmStatic
    fun reportRevenueData(revenueDataJson: String): Boolean {
        logger.i("reportRevenueData(revenueDataJson=$revenueDataJson)")
        val result = JniBridge.reportRevenueData(revenueDataJson)
        logger.i("reportRevenueData: JniBridge returned $result")
        return result
    }

    /** Banners and MREC */

    @Keep
    @JvmStatic
    fun createHorizontalBanner(
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) = JniBridge.createHorizontalBanner(activity, adUnitId, position, listener, revenueListener)

    /**
     * Takes a side string instead of the nine-way position string used by the horizontal banner
     * and MREC; both reach JniBridge as raw text.
     */
    @Keep
    @JvmStatic
    fun createVerticalBanner(
        adUnitId: String,
        verticalPosition: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) = JniBridge.createVerticalBanner(activity, adUnitId, verticalPosition, listener, revenueListener)

    /**
     * Unlike the create calls, show and hide pass no activity; the ad is named by adUnitId alone.
     */
    @Keep
    @JvmStatic
    fun showBanner(adUnitId: String) = JniBridge.showBanner(adUnitId)

    @Keep
    @JvmStatic
    fun hideBanner(adUnitId: String) = JniBridge.hideBanner(adUnitId)

    @Keep
    @JvmStatic
    fun loadBanner(adUnitId: String) = JniBridge.loadBanner(adUnitId)

    @Keep
    @JvmStatic
    fun startBannerAutoRefresh(adUnitId: String) = JniBridge.startBannerAutoRefresh(adUnitId)

    @Keep
    @JvmStatic
    fun stopBannerAutoRefresh(adUnitId: String) = JniBridge.stopBannerAutoRefresh(adUnitId)

    /**
     * Placement and custom data may be null and are set per ad unit, apart from loading or
     * showing.
     */
    @Keep
    @JvmStatic
    fun setBannerPlacement(adUnitId: String, placement: String?) =
        JniBridge.setBannerPlacement(adUnitId, placement)

    @Keep
    @JvmStatic
    fun setBannerCustomData(adUnitId: String, customData: String?) =
        JniBridge.setBannerCustomData(adUnitId, customData)

    /**
     * An extra parameter is a key plus JSON text, and json may be null.
     */
    @Keep
    @JvmStatic
    fun setBannerExtraParameterJson(adUnitId: String, key: String, json: String?) =
        JniBridge.setBannerExtraParameterJson(adUnitId, key, json)

    @Keep
    @JvmStatic
    fun destroyBanner(adUnitId: String) = JniBridge.destroyBanner(adUnitId)

    /**
     * Has the same argument shape as createHorizontalBanner: activity, unit id, position string,
     * ad listener and revenue listener.
     */
    @Keep
    @JvmStatic
    fun createMrec(
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) =
        JniBridge.createMrec(activity, adUnitId, position, listener, revenueListener)

    @Keep
    @JvmStatic
    fun showMrec(adUnitId: String) = JniBridge.showMrec(adUnitId)

    @Keep
    @JvmStatic
    fun hideMrec(adUnitId: String) = JniBridge.hideMrec(adUnitId)

    @Keep
    @JvmStatic
    fun loadMrec(adUnitId: String) = JniBridge.loadMrec(adUnitId)

    @Keep
    @JvmStatic
    fun startMrecAutoRefresh(adUnitId: String) = JniBridge.startMrecAutoRefresh(adUnitId)

    @Keep
    @JvmStatic
    fun stopMrecAutoRefresh(adUnitId: String) = JniBridge.stopMrecAutoRefresh(adUnitId)

    /**
     * The MREC setters mirror the banner ones, with the same nullable placement, custom data and
     * JSON.
     */
    @Keep
    @JvmStatic
    fun setMrecPlacement(adUnitId: String, placement: String?) =
        JniBridge.setMrecPlacement(adUnitId, placement)

    @Keep
    @JvmStatic
    fun setMrecCustomData(adUnitId: String, customData: String?) =
        JniBridge.setMrecCustomData(adUnitId, customData)

    @Keep
    @JvmStatic
    fun setMrecExtraParameterJson(adUnitId: String, key: String, json: String?) =
        JniBridge.setMrecExtraParameterJson(adUnitId, key, json)

    @Keep
    @JvmStatic
    fun destroyMrec(adUnitId: String) =
        JniBridge.destroyMrec(adUnitId)

    /** Interstitial */

    @Keep
    @JvmStatic
    fun loadInterstitial(
        adUnitId: String,
        listener: CloudXInterstitialListener,
        revenueListener: CloudXAdRevenueListener
    ) =
        JniBridge.loadInterstitial(activity, adUnitId, listener, revenueListener)

    /**
     * The activity is read again at show time, and placement and custom data come with this call
     * rather than from setters.
     */
    @Keep
    @JvmStatic
    fun showInterstitial(adUnitId: String, placement: String?, customData: String?) =
        JniBridge.showInterstitial(activity, adUnitId, placement, customData)

    @Keep
    @JvmStatic
    fun setInterstitialExtraParameterJson(adUnitId: String, key: String, json: String?) =
        JniBridge.setInterstitialExtraParameterJson(adUnitId, key, json)

    @Keep
    @JvmStatic
    fun destroyInterstitial(adUnitId: String) =
        JniBridge.destroyInterstitial(adUnitId)

    /**
     * Returns whatever readiness value JniBridge reports for this unit id.
     */
    @Keep
    @JvmStatic
    fun isInterstitialReady(adUnitId: String) =
        JniBridge.isInterstitialReady(adUnitId)

    @Keep
    @JvmStatic
    fun destroyAllInterstitials() = JniBridge.destroyAllInterstitials()

    /** App Open */

    @Keep
    @JvmStatic
    fun loadAppOpen(
        adUnitId: String,
        listener: CloudXAppOpenListener,
        revenueListener: CloudXAdRevenueListener
    ) =
        JniBridge.loadAppOpen(activity, adUnitId, listener, revenueListener)

    /**
     * Takes the same arguments as showInterstitial: activity, unit id, and nullable placement and
     * custom data.
     */
    @Keep
    @JvmStatic
    fun showAppOpen(adUnitId: String, placement: String?, customData: String?) =
        JniBridge.showAppOpen(activity, adUnitId, placement, customData)

    @Keep
    @JvmStatic
    fun setAppOpenExtraParameterJson(adUnitId: String, key: String, json: String?) =
        JniBridge.setAppOpenExtraParameterJson(adUnitId, key, json)

    @Keep
    @JvmStatic
    fun destroyAppOpen(adUnitId: String) = JniBridge.destroyAppOpen(adUnitId)

    @Keep
    @JvmStatic
    fun isAppOpenReady(adUnitId: String) = JniBridge.isAppOpenReady(adUnitId)

    @Keep
    @JvmStatic
    fun destroyAllAppOpens() = JniBridge.destroyAllAppOpens()

    /** Rewarded */

    @Keep
    @JvmStatic
    fun loadRewarded(
        adUnitId: String,
        listener: CloudXRewardedListener,
        revenueListener: CloudXAdRevenueListener
    ) =
        JniBridge.loadRewarded(activity, adUnitId, listener, revenueListener)

    /**
     * Rewarded calls follow the interstitial pattern: load with two listeners, then show with
     * activity, placement and custom data.
     */
    @Keep
    @JvmStatic
    fun showRewarded(adUnitId: String, placement: String?, customData: String?) =
        JniBridge.showRewarded(activity, adUnitId, placement, customData)

    @Keep
    @JvmStatic
    fun setRewardedExtraParameterJson(adUnitId: String, key: String, json: String?) =
        JniBridge.setRewardedExtraParameterJson(adUnitId, key, json)

    @Keep
    @JvmStatic
    fun destroyRewarded(adUnitId: String) = JniBridge.destroyRewarded(adUnitId)

    @Keep
    @JvmStatic
    fun isRewardedReady(adUnitId: String) = JniBridge.isRewardedReady(adUnitId)

    /**
     * Like the other destroy-all calls, this takes no unit id.
     */
    @Keep
    @JvmStatic
    fun destroyAllRewarded() = JniBridge.destroyAllRewarded()

    /** Arbiter */

    @Keep
    @JvmStatic
    fun arbiter(
        bidsJson: String,
        listener: CloudXArbiterListener
    ) = JniBridge.arbiter(bidsJson, listener)
}
