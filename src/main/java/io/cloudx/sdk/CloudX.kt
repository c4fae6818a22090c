package io.cloudx.sdk

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.ads.banner.CXAdView
import io.cloudx.sdk.internal.ads.fullscreen.appopen.CXAppOpenAd
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.CXInterstitialAd
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.CXRewardedAd
import io.cloudx.sdk.internal.ads.nativead.CXNativeAdLoader
import io.cloudx.sdk.internal.arbiter.CXArbiterCoordinator
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import kotlin.coroutines.resume
import kotlin.time.measureTimedValue
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Entry point of the SDK: initialization, logging, privacy, key-value targeting, revenue
 * reporting, the arbiter and the ad formats.
 *
 * Call [initialize] once, early; a load made while an initialization runs waits for it, and a
 * load made with none running fails with NOT_INITIALIZED.
 */
object CloudX {

    private val logger = CXLogger.forComponent("CloudX")

    /**
     * One coordinator serves every arbiter run; it reads the current SDK context on each run, so
     * it stays valid across re-initializations.
     */
    private val arbiterCoordinator by lazy { CXArbiterCoordinator() }

    // ===== Initialization =====

    /**
     * Initializes the SDK with the app key in [configuration]. The result is delivered to
     * [listener] on the main thread. Calls while initialization is in flight join it; calls after
     * it succeeded reuse it.
     */
    @JvmStatic
    fun initialize(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
    ) {
        logger.i("initialize(pluginVersion=${configuration.pluginVersion})")
        // A null listener still starts initialization; the outcome can then only be seen through
        // isInitialized.
        CXSdk.instance.initialize(context, configuration, listener)
    }

    /**
     * True once [initialize] has completed successfully.
     */
    @JvmStatic
    fun isInitialized(): Boolean = CXSdk.instance.initState.value is InitializationState.Initialized

    /**
     * Version of this SDK, e.g. "4.7.0".
     */
    @JvmStatic
    fun getVersion(): String = SDK_VERSION

    // ===== Logging =====

    /**
     * Shows SDK logs in logcat at [logLevel] and above; [CloudXLogLevel.NONE] (the default) shows
     * nothing.
     */
    @JvmStatic
    fun setMinLogLevel(logLevel: CloudXLogLevel) {
        // A single global setting, applied to every later log call from any component.
        LogcatHandler.minLevel = logLevel
    }

    // ===== Privacy =====

    /**
     * Sets whether the user gave consent; null means unknown.
     */
    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean?) {
        logger.i("setHasUserConsent(hasUserConsent=$hasUserConsent)")
        // Stored at once, even before initialize; the telemetry event is tracked for every value,
        // null included.
        ManualPrivacyState.hasUserConsent = hasUserConsent
        track(TelemetryMetric.SetHasUserConsent)
    }

    /**
     * Sets whether the user opted out of the sale of personal data; null means unknown.
     */
    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean?) {
        logger.i("setDoNotSell(doNotSell=$doNotSell)")
        ManualPrivacyState.isDoNotSell = doNotSell
        track(TelemetryMetric.SetDoNotSell)
    }

    // ===== Key-value targeting =====

    /**
     * Sets the hashed id of the current user, sent with bid requests.
     */
    @JvmStatic
    fun setHashedUserId(hashedUserId: String) {
        // Replaces any earlier id; clearAllKeyValues removes it.
        SdkKeyValueState.setHashedUserId(hashedUserId)
        track(TelemetryMetric.SetHashedUserId)
    }

    /**
     * Sets a user-level key-value, sent with bid requests.
     */
    @JvmStatic
    fun setUserKeyValue(key: String, value: String) {
        // A repeated key overwrites its earlier value.
        SdkKeyValueState.userKeyValues[key] = value
        track(TelemetryMetric.SetUserKeyValues)
    }

    /**
     * Sets an app-level key-value, sent with bid requests.
     */
    @JvmStatic
    fun setAppKeyValue(key: String, value: String) {
        // Kept apart from the user key-values, so the same key can hold different values in each
        // map.
        SdkKeyValueState.appKeyValues[key] = value
        track(TelemetryMetric.SetAppKeyValues)
    }

    /**
     * Clears the hashed user id and every user and app key-value.
     */
    @JvmStatic
    fun clearAllKeyValues() {
        // Unlike the setters above, clearing is not reported to telemetry.
        SdkKeyValueState.clear()
    }

    // ===== Revenue =====

    /**
     * Reports ad revenue earned outside the SDK (for example from AdMob or GAM). GAM and AdMob
     * rows also update the realized prices the arbiter falls back on.
     *
     * @return true if the SDK took the report, false if it was dropped (SDK not initialized,
     *   nothing configured to receive it, or the data rejected).
     */
    @JvmStatic
    fun reportRevenueData(revenueData: CloudXRevenueData): Boolean {
        val sdkContext = CXSdk.instance.sdkContext
        // Reports made before initialization are dropped, not queued for later.
        if (sdkContext == null) {
            logger.w("reportRevenueData: SDK is not initialized, dropping")
            return false
        }
        // Runs even when no ILRD tracker exists, so realized prices still reach the arbiter's
        // fallback.
        val priceRecorded = sdkContext.realizedPriceFeed.accept(revenueData)
        // A null tracker counts as not reported.
        val reported = sdkContext.ilrdTracker?.reportRevenueData(revenueData) ?: false
        // Both results are computed before this line, so neither sink is skipped; true if either
        // one accepted the data.
        return reported || priceRecorded
    }

    // ===== Arbiter =====

    /**
     * Picks the winning bid among [configuration]'s bids; the result goes to [listener] on the
     * main thread, once.
     */
    @JvmStatic
    fun arbiter(configuration: CloudXArbiterConfiguration, listener: CloudXArbiterListener) {
        arbiterCoordinator.run(configuration, listener)
    }

    /**
     * Suspending form of [arbiter], for the SDK's own mediation.
     */
    internal suspend fun arbiter(configuration: CloudXArbiterConfiguration): CloudXArbiterResult =
        suspendCancellableCoroutine { continuation ->
            arbiter(configuration) { result ->
                if (continuation.isActive) continuation.resume(result)
            }
        }

    // ===== Fullscreen ads =====

    @JvmStatic
    fun createInterstitial(context: Context, adUnitId: String): CloudXInterstitialAd {
        // The telemetry duration covers only the construction of the ad object, in whole
        // milliseconds, so a sub-millisecond build reports 0.
        val (ad, duration) = measureTimedValue { CXInterstitialAd(adUnitId) }
        track(TelemetryMetric.CreateInterstitial(duration.inWholeMilliseconds))
        return ad
    }

    @JvmStatic
    fun createRewarded(context: Context, adUnitId: String): CloudXRewardedAd {
        val (ad, duration) = measureTimedValue { CXRewardedAd(adUnitId) }
        track(TelemetryMetric.CreateRewarded(duration.inWholeMilliseconds))
        return ad
    }

    @JvmStatic
    fun createAppOpen(context: Context, adUnitId: String): CloudXAppOpenAd {
        val (ad, duration) = measureTimedValue { CXAppOpenAd(adUnitId) }
        track(TelemetryMetric.CreateAppOpen(duration.inWholeMilliseconds))
        return ad
    }

    // ===== Banner, MREC and native ads =====

    @JvmStatic
    fun createBanner(context: Context, adUnitId: String): CloudXAdView {
        // AdType.AdView.Banner is the only thing that separates this from createMrec, which builds
        // the same CXAdView.
        val (ad, duration) = measureTimedValue { CXAdView(context, adUnitId, AdType.AdView.Banner) }
        track(TelemetryMetric.CreateBanner(duration.inWholeMilliseconds))
        return ad
    }

    @JvmStatic
    fun createMrec(context: Context, adUnitId: String): CloudXAdView {
        val (ad, duration) = measureTimedValue { CXAdView(context, adUnitId, AdType.AdView.MREC) }
        track(TelemetryMetric.CreateMrec(duration.inWholeMilliseconds))
        return ad
    }

    @JvmStatic
    fun createNativeAdLoader(context: Context, adUnitId: String): CloudXNativeAdLoader {
        val (loader, duration) = measureTimedValue { CXNativeAdLoader(adUnitId) }
        track(TelemetryMetric.CreateNative(duration.inWholeMilliseconds))
        return loader
    }

    /**
     * Every setter and factory sends its telemetry through here, so all of it goes to the one
     * shared collector.
     */
    private fun track(metric: TelemetryMetric) {
        TelemetryMetricsCollector.instance.track(metric)
    }
}
