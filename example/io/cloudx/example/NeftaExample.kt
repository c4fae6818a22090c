package io.cloudx.example

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxErrorCode
import com.applovin.mediation.adapters.NeftaMediationAdapter
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdkUtils
import com.nefta.sdk.AdInsight

/**
 * A game's Nefta part beside AppLovin MAX: starts the Nefta plugin through
 * [NeftaMediationAdapter], asks for insights before loading an interstitial, and reports each MAX
 * request, its outcome and the impression, as the game's MAX callbacks would.
 */
fun runNeftaPart(activity: ExampleActivity) {
    NeftaMediationAdapter.InitWithAppId(activity, "example-nefta-app") { activity.log("nefta ready") }
    // Nothing below may run until the plugin has reported ready.
    awaitLog(activity) { it == "nefta ready" }

    // Stays null until the insights callback runs; the await below makes sure it has run before
    // the requests use it.
    var insight: AdInsight? = null
    NeftaMediationAdapter.GetInsights(NeftaMediationAdapter.AdType.Interstitial._code, null) { insights ->
        insight = AdInsight(insights._requestId, 0.5)
        activity.log("nefta insights (request ${insights._requestId})")
    }
    awaitLog(activity) { it.startsWith("nefta insights") }

    // What MAX hands the game's listener: first a no fill, then a loaded ad that is shown.
    val interstitial = MaxInterstitialAd("max-interstitial", activity)
    NeftaMediationAdapter.OnExternalMediationRequest(interstitial, insight)
    NeftaMediationAdapter.OnExternalMediationRequestFailed(interstitial, MaxNoFill)
    // The delay is only logged; no retry waits for it.
    val delay = NeftaMediationAdapter.GetRetryDelayInSeconds(insight, "no_fill")
    activity.log("nefta: interstitial no fill reported, retrying in ${delay}s")

    // The second request names no insight.
    NeftaMediationAdapter.OnExternalMediationRequest(interstitial)
    NeftaMediationAdapter.OnExternalMediationRequestLoaded(interstitial, MaxLoadedAd)
    // The impression is reported after the load, as MAX orders them.
    NeftaMediationAdapter.OnExternalMediationImpression(MaxLoadedAd)
    activity.log("nefta: interstitial load and impression reported (revenue ${MaxLoadedAd.revenue})")
}

/**
 * A MAX error carrying the no-fill code, as MAX hands it to a game's load-failed callback.
 */
private object MaxNoFill : MaxError {
    override fun getCode() = MaxErrorCode.NO_FILL
    override fun getMessage() = "No Fill"
    override fun getMediatedNetworkErrorCode() = -1
    override fun getWaterfall(): MaxAdWaterfallInfo? = null
}

/**
 * A loaded interstitial as MAX reports it. Its ad unit id matches the MaxInterstitialAd's above.
 */
private object MaxLoadedAd : MaxAd {
    override fun getFormat(): MaxAdFormat = MaxAdFormat.INTERSTITIAL
    override fun getSize(): AppLovinSdkUtils.Size? = null
    override fun getAdUnitId() = "max-interstitial"
    override fun getNetworkName() = "AppLovin"
    override fun getPlacement(): String? = null
    override fun getCreativeId() = "creative-1"
    override fun getDspName(): String? = null
    override fun getDspId(): String? = null
    override fun getRevenue() = 0.0021
    override fun getRevenuePrecision() = "exact"
    override fun getRequestLatencyMillis() = 120L
    override fun getWaterfall(): MaxAdWaterfallInfo? = null
}
