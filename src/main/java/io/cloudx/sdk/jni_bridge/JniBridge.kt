/*
 * Exposes the CloudX ad SDK as static entry points: each call logs its arguments and forwards to
 * CloudX, to one of two ad view managers for banners and MRECs, or to fullscreen ad objects kept
 * per ad unit id. Most calls are queued as coroutines on the main dispatcher and return at once,
 * while getVersion, isInitialized, reportRevenueData and the is...Ready checks run on the caller's
 * thread. Interstitial, app open and rewarded ads are created on their first load and stored in
 * synchronized maps, and extra parameters set before that are parked in pending maps and applied
 * when the ad is created. Destroy calls drop both the ad and its pending parameters.
 */
package io.cloudx.sdk.jni_bridge

import android.app.Activity
import android.content.Context

import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.jni_bridge.internal.ArbiterBidJsonParser
import io.cloudx.sdk.jni_bridge.internal.ExtraParameterJson
import io.cloudx.sdk.jni_bridge.internal.JniAdViewManager
import io.cloudx.sdk.jni_bridge.internal.RevenueDataJsonParser

import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Suppress("Unused")
object JniBridge {

    /**
     * Built on first use and bound to Dispatchers.Main, so every launched block runs on the
     * Android main thread; because launch returns before the block runs, a caller cannot see the
     * effect of a queued call when the call returns.
     */
    private val scope by lazy { CoroutineScope(Dispatchers.Main) }

    private val logger = CXLogger.forComponent("JniBridge")

    // Interstitial tracking
    internal val interstitials = Collections.synchronizedMap(mutableMapOf<String, CloudXInterstitialAd>())

    // App Open ad tracking
    internal val appOpens = Collections.synchronizedMap(mutableMapOf<String, CloudXAppOpenAd>())

    // Rewarded ad tracking
    internal val rewardedAds = Collections.synchronizedMap(mutableMapOf<String, CloudXRewardedAd>())

    // Pending interstitial extra parameters
    internal val pendingInterstitialExtraParameters =
        Collections.synchronizedMap(mutableMapOf<String, MutableMap<String, Any>>())

    // Pending app open extra parameters
    internal val pendingAppOpenExtraParameters =
        Collections.synchronizedMap(mutableMapOf<String, MutableMap<String, Any>>())

    // Pending rewarded extra parameters
    internal val pendingRewardedExtraParameters =
        Collections.synchronizedMap(mutableMapOf<String, MutableMap<String, Any>>())

    // AdView managers - separate instances for banner and MREC
    private val bannerManager by lazy { JniAdViewManager(isMrec = false) }
    /**
     * Banners and MRECs each get their own lazily built manager, differing only in isMrec;
     * createMrec uses the horizontal create path of the MREC manager, and there is no vertical
     * MREC entry point here.
     */
    private val mrecManager by lazy { JniAdViewManager(isMrec = true) }

    // ===== Application Lifecycle =====

    @JvmStatic
    fun getVersion(): String {
        return CloudX.getVersion()
    }

    /**
     * Answered synchronously on the caller's thread; right after initialize returns this can still
     * be false, because initialize only queues its work.
     */
    @JvmStatic
    fun isInitialized(): Boolean {
        return CloudX.isInitialized()
    }

    @JvmStatic
    fun initialize(
        context: Context,
        appKey: String,
        pluginVersion: String?,
        listener: CloudXInitializationListener,
    ) {
        // The context and listener are captured and used later on the main thread; the
        // configuration is also built there, and a null pluginVersion leaves the plugin version
        // unset on the builder.
        scope.launch {
            logger.i("initialize(appKey=$appKey, pluginVersion=$pluginVersion)")

            val builder = CloudXInitializationConfiguration.builder(appKey)
            pluginVersion?.let {
                builder.setPluginVersion(it)
            }

            val configuration = builder.build()
            CloudX.initialize(context, configuration, listener)
        }
    }

    // ===== Logging =====

    @JvmStatic
    fun setMinLogLevel(logLevelName: String) {
        scope.launch {
            logger.i("setMinLogLevel(logLevelName=$logLevelName)")

            // Compares entry names ignoring case, so any casing of an existing entry name selects
            // that entry.
            val logLevel = CloudXLogLevel.entries.find { it.name.equals(logLevelName, ignoreCase = true) }

            // An unknown name is logged and the call returns without touching the SDK's current
            // level.
            if (logLevel == null) {
                logger.e("setMinLogLevel: Invalid log level name: $logLevelName")
                return@launch
            }

            CloudX.setMinLogLevel(logLevel)
        }
    }

    // ===== Privacy & Consent =====

    /**
     * @param state -1 = null (unknown), 0 = false (no consent), 1 = true (has consent)
     */
    @JvmStatic
    fun setHasUserConsentState(state: Int) {
        scope.launch {
            // An out-of-range code such as 2 is logged inside toPrivacyFlag and still forwarded as
            // null, so it clears the value to unknown rather than leaving the previous state in
            // place.
            val hasConsent: Boolean? = toPrivacyFlag("setHasUserConsentState", state)
            logger.i("setHasUserConsent(hasUserConsent=$hasConsent)")
            CloudX.setHasUserConsent(hasConsent)
        }
    }

    /**
     * Translates a privacy-state code from JNI into a nullable Boolean for the SDK.
     *
     * @param methodName Caller identifier used in error-log messages.
     * @param state Privacy state: -1 = null (unknown), 0 = false, 1 = true.
     * @return The corresponding Boolean, or null when [state] represents an unknown consent state or is invalid.
     */
    internal fun toPrivacyFlag(methodName: String, state: Int): Boolean? {
        // Worked cases: 0 gives false, 1 gives true, -1 gives null without logging, and 7 logs an
        // error tagged with methodName and also gives null, so callers cannot tell an invalid code
        // from an unknown one by the result.
        return when (state) {
            0 -> false
            1 -> true
            -1 -> null
            else -> {
                logger.e("$methodName: Invalid privacy state: $state")
                null
            }
        }
    }

    /**
     * @param state -1 = null (unknown), 0 = false, 1 = true (do not sell)
     */
    @JvmStatic
    fun setDoNotSellState(state: Int) {
        scope.launch {
            // Decoded the same way as consent: 1 sets do-not-sell to true, and any code outside
            // -1..1 is logged and sent as null.
            val doNotSell: Boolean? = toPrivacyFlag("setDoNotSellState", state)
            logger.i("setDoNotSell(doNotSell=$doNotSell)")
            CloudX.setDoNotSell(doNotSell)
        }
    }

    @JvmStatic
    fun setHashedUserId(hashedUserId: String) {
        scope.launch {
            // The string is forwarded as received; the bridge does no hashing or validation of its
            // own.
            logger.i("setHashedUserId(hashedUserId=$hashedUserId)")
            CloudX.setHashedUserId(hashedUserId)
        }
    }

    // ===== Key-Value Tagging =====

    @JvmStatic
    fun setUserKeyValue(key: String, value: String) {
        scope.launch {
            logger.i("setUserKeyValue(key=$key, value=$value)")
            CloudX.setUserKeyValue(key, value)
        }
    }

    @JvmStatic
    fun setAppKeyValue(key: String, value: String) {
        scope.launch {
            logger.i("setAppKeyValue(key=$key, value=$value)")
            CloudX.setAppKeyValue(key, value)
        }
    }

    @JvmStatic
    fun clearAllKeyValues() {
        scope.launch {
            logger.i("clearAllKeyValues()")
            CloudX.clearAllKeyValues()
        }
    }

    // ===== Revenue Data =====

    @JvmStatic
    fun reportRevenueData(revenueDataJson: String): Boolean {
        // Runs synchronously and hands a result back to the caller: false when the JSON does not
        // parse into revenue data, false when the SDK call throws, otherwise whatever the SDK
        // returns.
        logger.i("reportRevenueData(revenueDataJson=$revenueDataJson)")

        val revenueData = RevenueDataJsonParser.parse(revenueDataJson) ?: return false

        // Exceptions from the SDK are logged by message and turned into false so they do not reach
        // the caller.
        return try {
            val success = CloudX.reportRevenueData(revenueData)
            logger.i("reportRevenueData: native SDK returned $success")
            success
        } catch (e: Exception) {
            logger.e("reportRevenueData: SDK call failed: ${e.message}")
            false
        }
    }

    // ===== Banner Ads =====

    @JvmStatic
    fun createHorizontalBanner(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        // The activity and both listeners are held by the queued block and passed to the banner
        // manager, with position handed over as an unparsed string.
        scope.launch {
            logger.i("createHorizontalBanner(adUnitId=$adUnitId, position=$position)")
            bannerManager.createHorizontalAdView(activity, adUnitId, position, listener, revenueListener)
        }
    }

    @JvmStatic
    fun createVerticalBanner(
        activity: Activity,
        adUnitId: String,
        verticalPosition: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        scope.launch {
            logger.i("createVerticalBanner(adUnitId=$adUnitId, verticalPosition=$verticalPosition)")
            // Both create paths use the same banner manager, so the show, hide, load, refresh and
            // destroy calls below reach either kind only through its adUnitId.
            bannerManager.createVerticalAdView(activity, adUnitId, verticalPosition, listener, revenueListener)
        }
    }

    /**
     * Banner operations below forward only the adUnitId to the banner manager; the handling of an
     * id that was never created is left to the manager.
     */
    @JvmStatic
    fun showBanner(adUnitId: String) {
        scope.launch {
            logger.i("showBanner(adUnitId=$adUnitId)")
            bannerManager.show(adUnitId)
        }
    }

    @JvmStatic
    fun hideBanner(adUnitId: String) {
        scope.launch {
            logger.i("hideBanner(adUnitId=$adUnitId)")
            bannerManager.hide(adUnitId)
        }
    }

    @JvmStatic
    fun loadBanner(adUnitId: String) {
        scope.launch {
            logger.i("loadBanner(adUnitId=$adUnitId)")
            bannerManager.load(adUnitId)
        }
    }

    @JvmStatic
    fun startBannerAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("startBannerAutoRefresh(adUnitId=$adUnitId)")
            bannerManager.startAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun stopBannerAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("stopBannerAutoRefresh(adUnitId=$adUnitId)")
            bannerManager.stopAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun setBannerPlacement(adUnitId: String, placement: String?) {
        scope.launch {
            logger.i("setBannerPlacement(adUnitId=$adUnitId, placement=$placement)")
            bannerManager.setPlacement(adUnitId, placement)
        }
    }

    @JvmStatic
    fun setBannerCustomData(adUnitId: String, customData: String?) {
        scope.launch {
            logger.i("setBannerCustomData(adUnitId=$adUnitId, customData=$customData)")
            bannerManager.setCustomData(adUnitId, customData)
        }
    }

    @JvmStatic
    fun setBannerExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setBannerExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            // A null json clears the key on the banner, valid JSON sets its decoded value, and
            // malformed JSON changes nothing; unlike fullscreen ads, nothing is parked for later
            // and every value goes straight to the manager.
            applyExtraParameterJson(
                "setBannerExtraParameterJson",
                key,
                json,
            ) { value ->
                bannerManager.setExtraParameter(adUnitId, key, value)
            }
        }
    }

    /**
     * Decodes [extraParameterJson] and passes the result to [apply].
     * `null` [extraParameterJson] clears the previous value; malformed JSON is logged and ignored.
     */
    private fun applyExtraParameterJson(
        methodName: String,
        key: String,
        extraParameterJson: String?,
        apply: (Any?) -> Unit,
    ) {
        // A null json clears the key, giving apply the same null that a value decoded to null
        // would give.
        if (extraParameterJson == null) {
            apply(null)
            return
        }

        // Only the Value case calls apply, and its value may itself be null; Invalid only logs, so
        // the key's previous value stays in place.
        when (val decoded = ExtraParameterJson.decode(extraParameterJson)) {
            is ExtraParameterJson.Result.Value -> apply(decoded.value)
            ExtraParameterJson.Result.Invalid ->
                logger.w("$methodName: ignoring malformed JSON for key=$key")
        }
    }

    @JvmStatic
    fun destroyBanner(adUnitId: String) {
        scope.launch {
            logger.i("destroyBanner(adUnitId=$adUnitId)")
            bannerManager.destroy(adUnitId)
        }
    }

    // ===== MREC Ads =====

    @JvmStatic
    fun createMrec(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        scope.launch {
            logger.i("createMrec(adUnitId=$adUnitId, position=$position)")
            // MRECs take a single position string and go through the horizontal create path of the
            // MREC manager.
            mrecManager.createHorizontalAdView(activity, adUnitId, position, listener, revenueListener)
        }
    }

    @JvmStatic
    fun showMrec(adUnitId: String) {
        scope.launch {
            logger.i("showMrec(adUnitId=$adUnitId)")
            mrecManager.show(adUnitId)
        }
    }

    @JvmStatic
    fun hideMrec(adUnitId: String) {
        scope.launch {
            logger.i("hideMrec(adUnitId=$adUnitId)")
            mrecManager.hide(adUnitId)
        }
    }

    @JvmStatic
    fun loadMrec(adUnitId: String) {
        scope.launch {
            logger.i("loadMrec(adUnitId=$adUnitId)")
            mrecManager.load(adUnitId)
        }
    }

    @JvmStatic
    fun startMrecAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("startMrecAutoRefresh(adUnitId=$adUnitId)")
            mrecManager.startAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun stopMrecAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("stopMrecAutoRefresh(adUnitId=$adUnitId)")
            mrecManager.stopAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun setMrecPlacement(adUnitId: String, placement: String?) {
        scope.launch {
            logger.i("setMrecPlacement(adUnitId=$adUnitId, placement=$placement)")
            mrecManager.setPlacement(adUnitId, placement)
        }
    }

    @JvmStatic
    fun setMrecCustomData(adUnitId: String, customData: String?) {
        scope.launch {
            logger.i("setMrecCustomData(adUnitId=$adUnitId, customData=$customData)")
            mrecManager.setCustomData(adUnitId, customData)
        }
    }

    @JvmStatic
    fun setMrecExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setMrecExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            // Same null, valid and malformed JSON rules as setBannerExtraParameterJson, applied
            // through the MREC manager.
            applyExtraParameterJson(
                "setMrecExtraParameterJson",
                key,
                json,
            ) { value ->
                mrecManager.setExtraParameter(adUnitId, key, value)
            }
        }
    }

    @JvmStatic
    fun destroyMrec(adUnitId: String) {
        scope.launch {
            logger.i("destroyMrec(adUnitId=$adUnitId)")
            mrecManager.destroy(adUnitId)
        }
    }

    // ===== Interstitial Ads =====

    @JvmStatic
    fun loadInterstitial(
        context: Context,
        adUnitId: String,
        listener: CloudXInterstitialListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        scope.launch {
            logger.i("loadInterstitial(adUnitId=$adUnitId)")
            // Reuses the tracked ad for this id or creates and stores one, which applies any
            // pending extra parameters; listeners are reassigned on every load, so the ad holds
            // the listeners from the most recent load call.
            val interstitialAd = interstitials[adUnitId] ?: createAndStoreInterstitial(context, adUnitId)
            interstitialAd.listener = listener
            interstitialAd.revenueListener = revenueListener
            interstitialAd.load()
        }
    }

    @JvmStatic
    fun showInterstitial(activity: Activity, adUnitId: String, placement: String?, customData: String?) {
        scope.launch {
            logger.i("showInterstitial(adUnitId=$adUnitId, placement=$placement, customData=$customData)")

            // Only an ad already created by loadInterstitial can be shown; with no tracked ad this
            // logs and returns, and nothing is reported to any listener from here.
            val interstitialAd = interstitials[adUnitId]

            if (interstitialAd == null) {
                logger.w(
                    "showInterstitial failed: no tracked interstitial exists for adUnitId=$adUnitId. " +
                            "Ensure loadInterstitial completes successfully before calling showInterstitial."
                )
                return@launch
            }

            interstitialAd.show(activity, placement, customData)
        }
    }

    @JvmStatic
    fun setInterstitialExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setInterstitialExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")

            // A null json clears the key, on the live ad if one exists, otherwise by dropping it
            // from the pending map and removing the per-id map once it is empty so no empty
            // entries linger.
            if (json == null) {
                val interstitialAd = interstitials[adUnitId]
                if (interstitialAd != null) {
                    interstitialAd.setExtraParameter(key, null)
                } else {
                    pendingInterstitialExtraParameters[adUnitId]?.remove(key)
                    if (pendingInterstitialExtraParameters[adUnitId].isNullOrEmpty()) {
                        pendingInterstitialExtraParameters.remove(adUnitId)
                    }
                }
                return@launch
            }

            // A decoded value goes to the live ad if there is one, null included; otherwise a
            // non-null value is parked under adUnitId and key. Example: two calls with key k
            // before any load leave only the second value pending, and createAndStoreInterstitial
            // applies it on the first load.
            when (val decoded = ExtraParameterJson.decode(json)) {
                is ExtraParameterJson.Result.Value -> {
                    val value = decoded.value
                    val interstitialAd = interstitials[adUnitId]
                    if (interstitialAd != null) {
                        interstitialAd.setExtraParameter(key, value)
                    } else if (value != null) {
                        pendingInterstitialExtraParameters
                            .getOrPut(adUnitId) { mutableMapOf() }[key] = value
                    } else {
                        // A value that decodes to null before the ad exists removes the pending
                        // key, exactly like a null json.
                        pendingInterstitialExtraParameters[adUnitId]?.remove(key)
                        if (pendingInterstitialExtraParameters[adUnitId].isNullOrEmpty()) {
                            pendingInterstitialExtraParameters.remove(adUnitId)
                        }
                    }
                }

                // Malformed JSON leaves both the live ad and the pending entries untouched.
                ExtraParameterJson.Result.Invalid -> {
                    logger.w("setInterstitialExtraParameterJson: ignoring malformed JSON for key=$key")
                }
            }
        }
    }

    @JvmStatic
    fun destroyInterstitial(adUnitId: String) {
        scope.launch {
            logger.i("destroyInterstitial(adUnitId=$adUnitId)")
            // Pending parameters are dropped first, even when no ad is tracked, so parameters set
            // before a load that never happened do not carry over to a later load.
            pendingInterstitialExtraParameters.remove(adUnitId)
            val interstitial = interstitials.remove(adUnitId)

            if (interstitial == null) {
                logger.w("destroyInterstitial called but no tracked interstitial exists for adUnitId: $adUnitId")
                return@launch
            }

            // The ad leaves the map before it is destroyed, so a later isInterstitialReady for
            // this id returns false without touching the destroyed object.
            interstitial.destroy()
        }
    }

    @JvmStatic
    fun isInterstitialReady(adUnitId: String): Boolean {
        // Reads the shared map on the caller's thread; since loadInterstitial only queues
        // creation, a call made right after it can return false before the ad even exists.
        logger.i("isInterstitialReady(adUnitId=$adUnitId)")

        val interstitialAd = interstitials[adUnitId]

        if (interstitialAd == null) {
            logger.w("isInterstitialReady called but no tracked interstitial exists for adUnitId: $adUnitId")
            return false
        }

        return interstitialAd.isAdReady()
    }

    @JvmStatic
    fun destroyAllInterstitials() {
        scope.launch {
            logger.i("destroyAllInterstitials()")

            // Destroys every tracked ad, then empties both maps, so pending parameters for ids
            // that were never loaded are discarded too.
            interstitials.values.forEach { it.destroy() }
            interstitials.clear()
            pendingInterstitialExtraParameters.clear()
        }
    }

    private fun createAndStoreInterstitial(context: Context, adUnitId: String): CloudXInterstitialAd {
        logger.i("createAndStoreInterstitial(adUnitId=$adUnitId)")

        // Pending parameters are removed from the pending map and applied before the ad is stored,
        // so the first load already carries them and the same pending entry cannot be applied
        // twice.
        val interstitial = CloudX.createInterstitial(context, adUnitId)

        pendingInterstitialExtraParameters.remove(adUnitId)?.forEach { (key, value) ->
            interstitial.setExtraParameter(key, value)
        }

        interstitials[adUnitId] = interstitial
        return interstitial
    }

    // ===== App Open Ads =====

    @JvmStatic
    fun loadAppOpen(
        context: Context,
        adUnitId: String,
        listener: CloudXAppOpenListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        scope.launch {
            logger.i("loadAppOpen(adUnitId=$adUnitId)")
            // Same reuse-or-create flow as loadInterstitial, over appOpens and
            // pendingAppOpenExtraParameters, with listeners replaced on every load.
            val appOpenAd = appOpens[adUnitId] ?: createAndStoreAppOpen(context, adUnitId)
            appOpenAd.listener = listener
            appOpenAd.revenueListener = revenueListener
            appOpenAd.load()
        }
    }

    @JvmStatic
    fun showAppOpen(activity: Activity, adUnitId: String, placement: String?, customData: String?) {
        scope.launch {
            logger.i("showAppOpen(adUnitId=$adUnitId, placement=$placement, customData=$customData)")

            val appOpenAd = appOpens[adUnitId]

            // No tracked app open ad means loadAppOpen has not run for this id or the ad was
            // destroyed since; the call only logs.
            if (appOpenAd == null) {
                logger.w(
                    "showAppOpen failed: no tracked app open ad exists for adUnitId=$adUnitId. " +
                            "Ensure loadAppOpen completes successfully before calling showAppOpen."
                )
                return@launch
            }

            appOpenAd.show(activity, placement, customData)
        }
    }

    @JvmStatic
    fun setAppOpenExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setAppOpenExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")

            // Clearing follows the interstitial rules: the live ad gets null, or the pending key
            // is removed and an emptied per-id map is dropped.
            if (json == null) {
                val appOpenAd = appOpens[adUnitId]
                if (appOpenAd != null) {
                    appOpenAd.setExtraParameter(key, null)
                } else {
                    pendingAppOpenExtraParameters[adUnitId]?.remove(key)
                    if (pendingAppOpenExtraParameters[adUnitId].isNullOrEmpty()) {
                        pendingAppOpenExtraParameters.remove(adUnitId)
                    }
                }
                return@launch
            }

            // A non-null value is parked only while no app open ad exists for the id; once the ad
            // exists, every decoded value, null included, goes straight to it.
            when (val decoded = ExtraParameterJson.decode(json)) {
                is ExtraParameterJson.Result.Value -> {
                    val value = decoded.value
                    val appOpenAd = appOpens[adUnitId]
                    if (appOpenAd != null) {
                        appOpenAd.setExtraParameter(key, value)
                    } else if (value != null) {
                        pendingAppOpenExtraParameters
                            .getOrPut(adUnitId) { mutableMapOf() }[key] = value
                    } else {
                        pendingAppOpenExtraParameters[adUnitId]?.remove(key)
                        if (pendingAppOpenExtraParameters[adUnitId].isNullOrEmpty()) {
                            pendingAppOpenExtraParameters.remove(adUnitId)
                        }
                    }
                }

                ExtraParameterJson.Result.Invalid -> {
                    logger.w("setAppOpenExtraParameterJson: ignoring malformed JSON for key=$key")
                }
            }
        }
    }

    @JvmStatic
    fun destroyAppOpen(adUnitId: String) {
        scope.launch {
            logger.i("destroyAppOpen(adUnitId=$adUnitId)")
            // Pending parameters go even when no ad is tracked, so a later load starts without
            // them.
            pendingAppOpenExtraParameters.remove(adUnitId)
            val appOpenAd = appOpens.remove(adUnitId)

            if (appOpenAd == null) {
                logger.w("destroyAppOpen called but no tracked app open ad exists for adUnitId: $adUnitId")
                return@launch
            }

            appOpenAd.destroy()
        }
    }

    @JvmStatic
    fun isAppOpenReady(adUnitId: String): Boolean {
        // Synchronous read on the caller's thread, so it can lag behind a loadAppOpen that is
        // still queued.
        logger.i("isAppOpenReady(adUnitId=$adUnitId)")

        val appOpenAd = appOpens[adUnitId]

        if (appOpenAd == null) {
            logger.w("isAppOpenReady called but no tracked app open ad exists for adUnitId: $adUnitId")
            return false
        }

        return appOpenAd.isAdReady()
    }

    @JvmStatic
    fun destroyAllAppOpens() {
        scope.launch {
            logger.i("destroyAllAppOpens()")

            // Every tracked app open ad is destroyed before the maps are emptied.
            appOpens.values.forEach { it.destroy() }
            appOpens.clear()
            pendingAppOpenExtraParameters.clear()
        }
    }

    private fun createAndStoreAppOpen(context: Context, adUnitId: String): CloudXAppOpenAd {
        logger.i("createAndStoreAppOpen(adUnitId=$adUnitId)")

        val appOpen = CloudX.createAppOpen(context, adUnitId)

        // Pending parameters are taken out of the map and applied before the ad is stored.
        pendingAppOpenExtraParameters.remove(adUnitId)?.forEach { (key, value) ->
            appOpen.setExtraParameter(key, value)
        }

        appOpens[adUnitId] = appOpen
        return appOpen
    }

    // ===== Rewarded Ads =====

    @JvmStatic
    fun loadRewarded(
        context: Context,
        adUnitId: String,
        listener: CloudXRewardedListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        scope.launch {
            logger.i("loadRewarded(adUnitId=$adUnitId)")
            // Same reuse-or-create flow as the other fullscreen formats, over rewardedAds and
            // pendingRewardedExtraParameters.
            val rewardedAd = rewardedAds[adUnitId] ?: createAndStoreRewarded(context, adUnitId)
            rewardedAd.listener = listener
            rewardedAd.revenueListener = revenueListener
            rewardedAd.load()
        }
    }

    @JvmStatic
    fun showRewarded(activity: Activity, adUnitId: String, placement: String?, customData: String?) {
        scope.launch {
            logger.i("showRewarded(adUnitId=$adUnitId, placement=$placement, customData=$customData)")

            val rewardedAd = rewardedAds[adUnitId]

            // Showing requires an ad created by an earlier loadRewarded; otherwise the call logs
            // and returns.
            if (rewardedAd == null) {
                logger.w(
                    "showRewarded failed: no tracked rewarded ad exists for adUnitId=$adUnitId. " +
                            "Ensure loadRewarded completes successfully before calling showRewarded."
                )
                return@launch
            }

            rewardedAd.show(activity, placement, customData)
        }
    }

    @JvmStatic
    fun setRewardedExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setRewardedExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")

            // A null json clears the key on the live ad, or removes it from the pending map and
            // drops an emptied per-id map.
            if (json == null) {
                val rewardedAd = rewardedAds[adUnitId]
                if (rewardedAd != null) {
                    rewardedAd.setExtraParameter(key, null)
                } else {
                    pendingRewardedExtraParameters[adUnitId]?.remove(key)
                    if (pendingRewardedExtraParameters[adUnitId].isNullOrEmpty()) {
                        pendingRewardedExtraParameters.remove(adUnitId)
                    }
                }
                return@launch
            }

            // Decoded values follow the interstitial rules: straight to the live ad, parked when
            // non-null and no ad exists yet, removed from pending when null.
            when (val decoded = ExtraParameterJson.decode(json)) {
                is ExtraParameterJson.Result.Value -> {
                    val value = decoded.value
                    val rewardedAd = rewardedAds[adUnitId]
                    if (rewardedAd != null) {
                        rewardedAd.setExtraParameter(key, value)
                    } else if (value != null) {
                        pendingRewardedExtraParameters
                            .getOrPut(adUnitId) { mutableMapOf() }[key] = value
                    } else {
                        pendingRewardedExtraParameters[adUnitId]?.remove(key)
                        if (pendingRewardedExtraParameters[adUnitId].isNullOrEmpty()) {
                            pendingRewardedExtraParameters.remove(adUnitId)
                        }
                    }
                }

                ExtraParameterJson.Result.Invalid -> {
                    logger.w("setRewardedExtraParameterJson: ignoring malformed JSON for key=$key")
                }
            }
        }
    }

    @JvmStatic
    fun destroyRewarded(adUnitId: String) {
        scope.launch {
            logger.i("destroyRewarded(adUnitId=$adUnitId)")
            // Pending parameters are removed before the tracked ad, so nothing parked survives a
            // destroy.
            pendingRewardedExtraParameters.remove(adUnitId)
            val rewardedAd = rewardedAds.remove(adUnitId)

            if (rewardedAd == null) {
                logger.w("destroyRewarded called but no tracked rewarded ad exists for adUnitId: $adUnitId")
                return@launch
            }

            rewardedAd.destroy()
        }
    }

    @JvmStatic
    fun isRewardedReady(adUnitId: String): Boolean {
        // Returns false for any id without a tracked rewarded ad, including one whose load is
        // still queued.
        logger.i("isRewardedReady(adUnitId=$adUnitId)")

        val rewardedAd = rewardedAds[adUnitId]

        if (rewardedAd == null) {
            logger.w("isRewardedReady called but no tracked rewarded ad exists for adUnitId: $adUnitId")
            return false
        }

        return rewardedAd.isAdReady()
    }

    @JvmStatic
    fun destroyAllRewarded() {
        scope.launch {
            logger.i("destroyAllRewarded()")

            // Destroys every tracked rewarded ad, then clears both maps.
            rewardedAds.values.forEach { it.destroy() }
            rewardedAds.clear()
            pendingRewardedExtraParameters.clear()
        }
    }

    private fun createAndStoreRewarded(context: Context, adUnitId: String): CloudXRewardedAd {
        logger.i("createAndStoreRewarded(adUnitId=$adUnitId)")

        val rewarded = CloudX.createRewarded(context, adUnitId)

        // Parameters parked before the first load are moved onto the new ad here, and the pending
        // entry is removed in the same step.
        pendingRewardedExtraParameters.remove(adUnitId)?.forEach { (key, value) ->
            rewarded.setExtraParameter(key, value)
        }

        rewardedAds[adUnitId] = rewarded
        return rewarded
    }

    // ===== Arbiter =====

    @JvmStatic
    fun arbiter(bidsJson: String, listener: CloudXArbiterListener) {
        scope.launch {
            logger.i("arbiter(bidsJson=$bidsJson)")

            // The parser yields a list of bids, and an empty list short-circuits to
            // NONE_ARBITER_RESULT without any SDK call.
            val items: List<CloudXArbiterBid> = ArbiterBidJsonParser.parse(bidsJson)

            if (items.isEmpty()) {
                logger.w("arbiter: no valid bids; returning NONE without SDK call")
                listener.onCompleted(NONE_ARBITER_RESULT)
                return@launch
            }
            // runCatching also covers the configuration builder, so a failure while building the
            // config reports NONE in the same way as a failing SDK call.
            runCatching {
                // The Arbiter native SDK call site is wrapped so SDK crashes or errors
                // do not propagate to the caller; the listener receives NONE in that case.
                val config = CloudXArbiterConfiguration.builder(items).build()
                CloudX.arbiter(config, listener)
            }.onFailure { error ->
                logger.e("arbiter: SDK call failed: ${error.message}")
                listener.onCompleted(NONE_ARBITER_RESULT)
            }
        }
    }

    // Reported when there are no valid bids or the SDK call fails.
    private val NONE_ARBITER_RESULT: CloudXArbiterResult = object : CloudXArbiterResult {
        override val id: String = ""
        // One shared instance serves every fallback; receivers can recognise it by platform NONE,
        // platformName comes from the same enum entry so the two always agree, bidId is null and
        // extras is empty.
        override val platform: CloudXArbiterPlatform = CloudXArbiterPlatform.NONE
        override val platformName: String = CloudXArbiterPlatform.NONE.name
        override val bidId: String? = null
        override val extras: Map<String, String> = emptyMap()
    }
}
