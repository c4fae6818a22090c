/*
 * Reports the AppLovin MAX ad lifecycle to the Nefta plugin. A request is reported when an ad unit
 * is asked for an ad, a loaded or failed response follows, and impressions and clicks come after
 * that. The hashCode string of the MaxAdView, MaxInterstitialAd or MaxRewardedAd serves as the
 * request id, which ties a request to its response. The hashCode of the loaded MaxAd ties the
 * response to later impressions. The init methods must run first, because later calls reach the
 * plugin through the static `_plugin` or `NeftaPlugin._instance`.
 */
package com.applovin.mediation.adapters;

import android.content.Context;
import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxErrorCode;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.nefta.sdk.AdInsight;
import com.nefta.sdk.NeftaPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeftaMediationAdapter {
    /**
     * Integer codes that are passed to Nefta as the ad type. Other (0) is not used by any overload
     * in this class.
     */
    public enum AdType {
        Other(0),
        Banner(1),
        Interstitial(2),
        Rewarded(3);
        public final int _code;
        AdType (int code) {
            _code = code;
        }
    }
    /**
     * Provider tag sent with every request, response and impression so that Nefta knows which
     * mediation reported it.
     */
    private static final String _mediationProvider = "applovin-max";
    /**
     * Set by the first TryGetDebugData call, so MAX configuration is sampled at most once per
     * process.
     */
    private static boolean _isSampled;
    /**
     * Assigned by either init method. GetInsights dereferences it, so calling GetInsights before
     * init throws a NullPointerException.
     */
    private static NeftaPlugin _plugin;

    /**
     * Initializes with an app id and passes null for the client id. InitWithClientId does the
     * reverse.
     */
    public static NeftaPlugin InitWithAppId(android.content.Context context, String appId, NeftaPlugin.IOnReady onReady) {
        _plugin = NeftaPlugin.NativeInit(context, appId, null, onReady, _mediationProvider, AppLovinSdk.VERSION);
        return _plugin;
    }

    public static NeftaPlugin InitWithClientId(android.content.Context context, String clientId, NeftaPlugin.IOnReady onReady) {
        _plugin = NeftaPlugin.NativeInit(context, null, clientId, onReady, _mediationProvider, AppLovinSdk.VERSION);
        return _plugin;
    }

    public static float GetRetryDelayInSeconds(AdInsight insight, String trigger) {
        return NeftaPlugin.GetRetryDelayInSeconds(insight, trigger);
    }

    /**
     * Raw overload used by every typed request overload. A value of -1 for instantFloor or
     * refreshCount marks it as unknown.
     */
    public static void OnExternalMediationRequest(int adType, String requestId, String adUnitId, double instantFloor, int refreshCount) {
        // Samples debug data without the network list. If this is the first sampling call, the
        // network list is never collected later.
        TryGetDebugData(false);
        NeftaPlugin.OnExternalMediationRequest(_mediationProvider, adType, requestId, adUnitId, instantFloor, refreshCount);
    }

    /**
     * Without an insight, both values stay -1. With one, the floor comes from `_floorPrice` and
     * the refresh count comes from the insight's `_requestId` field.
     */
    private static void OnExternalMediationRequest(AdType adType, String requestId, String adUnitId, AdInsight insight) {
        double instantFloor = -1;
        int refreshCount = -1;
        if (insight != null) {
            instantFloor = insight._floorPrice;
            refreshCount = insight._requestId;
        }

        OnExternalMediationRequest(adType._code, requestId, adUnitId, instantFloor, refreshCount);
    }

    /**
     * Reports a fill with load state 1. The MaxAd hashCode string, for example "12345", is sent as
     * the response's ad id, and impressions later send the same value as their loadId.
     */
    private static void OnExternalMediationLoaded(String requestId, MaxAd ad) {
        String dspName = ad.getNetworkName();
        JSONObject customRequest = new JSONObject();
        try {
            customRequest.put("network_name", dspName);
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            if (waterfallInfo != null) {
                SerializeWaterfall(customRequest, waterfallInfo);
            }
        } catch (JSONException ignored) { }
        NeftaPlugin.OnExternalMediationResponse(_mediationProvider, requestId, String.valueOf(ad.hashCode()), ad.getRevenue(), ad.getRevenuePrecision(), 1, null, null, dspName, customRequest);
    }

    private static void OnExternalMediationFailed(String requestId, MaxError error) {
        int code = error.getCode();
        // NO_FILL maps to load state 2 and every other MAX error code maps to 0, keeping fills (1)
        // apart from both kinds of failure.
        int loadState = code == MaxErrorCode.NO_FILL ? 2 : 0;
        String adapterCode = String.valueOf(error.getMediatedNetworkErrorCode());
        // The message carries the numeric MAX error code as text, while adapterCode carries the
        // mediated network's own code.
        String message = String.valueOf(code);
        MaxAdWaterfallInfo waterfallInfo = error.getWaterfall();
        // Stays null when MAX gives no waterfall, so no empty object is sent.
        JSONObject waterfall = null;
        if (waterfallInfo != null) {
            waterfall = new JSONObject();
            try {
                SerializeWaterfall(waterfall, waterfallInfo);
            } catch (JSONException ignored) { }
        }

        NeftaPlugin.OnExternalMediationResponse(_mediationProvider, requestId, null, -1, null, loadState, message, adapterCode, null, waterfall);
    }

    /**
     * Handles both impressions and clicks, which differ only by isClick. If any put throws,
     * nothing at all is reported for that event.
     */
    private static void OnExternalMediationImpression(boolean isClick, String loadId, MaxAd ad) {
        try {
            double revenue = ad.getRevenue();
            String precision = ad.getRevenuePrecision();

            JSONObject customImpression = new JSONObject();
            customImpression.put("format", ad.getFormat().getLabel());

            AppLovinSdkUtils.Size size = ad.getSize();
            // The size key is left out when MAX reports no size.
            if (size != null) {
                customImpression.put("size", size.toString());
            }

            customImpression.put("ad_unit_id", ad.getAdUnitId());

            customImpression.put("network_name", ad.getNetworkName());
            customImpression.put("revenue", revenue);
            customImpression.put("revenue_precision", precision);
            customImpression.put("placement_name", ad.getPlacement());
            customImpression.put("request_latency", ad.getRequestLatencyMillis());

            customImpression.put("dsp_name", ad.getDspName());
            customImpression.put("dsp_id", ad.getDspId());
            customImpression.put("creative_id", ad.getCreativeId());
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            if (waterfallInfo != null) {
                SerializeWaterfall(customImpression, waterfallInfo);
            }
            NeftaPlugin.OnExternalMediationImpression(isClick, _mediationProvider, customImpression, null, loadId);
        }
        catch (JSONException ignored) {
        }
    }

    /**
     * The loadId is the MaxAd hashCode, the same string that OnExternalMediationLoaded sent for
     * this ad.
     */
    public static void OnExternalMediationImpression(MaxAd ad) {
        OnExternalMediationImpression(false, String.valueOf(ad.hashCode()), ad);
    }

    public static void OnExternalMediationClick(MaxAd ad) {
        OnExternalMediationImpression(true, String.valueOf(ad.hashCode()), ad);
    }

    /**
     * Samples debug data with the network list and goes through `_plugin`, so an init method must
     * have run.
     */
    public static void GetInsights(int adType, AdInsight currentInsight, NeftaPlugin.IOnInsights callback) {
        TryGetDebugData(true);
        _plugin.GetInsights(adType, currentInsight, callback);
    }

    /**
     * Goes through `NeftaPlugin._instance` rather than `_plugin`. It passes integer ids and a
     * floor, with no insight object.
     */
    public static void GetInsightsBridge(int adType, int requestId, int floorPrice) {
        TryGetDebugData(true);
        NeftaPlugin._instance.GetInsightsBridge(adType, requestId, floorPrice);
    }

    /*
        Helpers
    */
    private static void SerializeWaterfall(JSONObject target, MaxAdWaterfallInfo waterfallInfo) throws JSONException {
        // Writes the waterfall name and test name, then two arrays: `waterfall` holds the names of
        // the networks and `waterfall_responses` holds one object per network response.
        target.put("waterfall_name", waterfallInfo.getName());
        target.put("waterfall_test_name", waterfallInfo.getTestName());

        JSONArray waterfall = new JSONArray();
        JSONArray waterfallResponse = new JSONArray();
        List<MaxNetworkResponseInfo> networkResponses = waterfallInfo.getNetworkResponses();
        if (networkResponses != null) {
            for (MaxNetworkResponseInfo networkResponse : networkResponses) {
                String adapterName = networkResponse.getMediatedNetwork().getName();
                // When the mediated network has no name, the name is taken from the credentials
                // bundle's "network_name" entry.
                if (adapterName == null || adapterName.isEmpty()) {
                    Bundle credentials = networkResponse.getCredentials();
                    if (credentials != null) {
                        adapterName = credentials.getString("network_name");
                    }
                }
                JSONObject adRequestJson = new JSONObject();
                // Responses without a name are still added to waterfall_responses but skipped in
                // waterfall. For example, three responses with one unnamed give 2 names and 3
                // response objects.
                if (adapterName != null && !adapterName.isEmpty()) {
                    waterfall.put(adapterName);
                    adRequestJson.put("name", adapterName);
                }
                adRequestJson.put("ad_load_state", networkResponse.getAdLoadState().toString());
                adRequestJson.put("is_bidding", networkResponse.isBidding());
                adRequestJson.put("latency_millis", networkResponse.getLatencyMillis());
                MaxError networkError = networkResponse.getError();
                // The error object is added only for a failed network response, and its name only
                // when MAX gives a message.
                if (networkError != null) {
                    JSONObject adRequestError = new JSONObject();
                    adRequestError.put("code", networkError.getCode());
                    String errorName = networkError.getMessage();
                    if (errorName != null) {
                        adRequestError.put("name", errorName);
                    }
                    adRequestJson.put("error", adRequestError);
                }
                waterfallResponse.put(adRequestJson);
            }
            // Both arrays are written only when MAX returned a response list. A null list leaves
            // just the two name fields.
            target.put("waterfall", waterfall);
            target.put("waterfall_responses", waterfallResponse);
        }
    }

    /**
     * Copies MAX configuration into Nefta's shared static state on the first call only. The
     * argument of that first call alone decides whether the available networks are collected.
     */
    private static void TryGetDebugData(boolean networks) {
        if (!_isSampled) {
            // The flag is set before any work, so a null SDK or configuration is not retried on
            // later calls.
            _isSampled = true;

            AppLovinSdk sdk = AppLovinSdk.getInstance(NeftaPlugin._instance._context);
            if (sdk != null) {
                AppLovinSdkConfiguration configuration = sdk.getConfiguration();
                if (configuration != null) {
                    // Test mode and extra parameters are recorded only when Nefta debug is
                    // enabled.
                    if (NeftaPlugin._instance._state._isDebugEnabled) {
                        boolean isMaxTestMode = configuration.isTestModeEnabled();
                        NeftaPlugin._extraParams.put("max_test_mode", isMaxTestMode);

                        Map<String, String> maxParameters = sdk.getSettings().getExtraParameters();
                        Map<String, String> filteredMaxParameters = new HashMap<>();
                        final String sdkKey = "sdk_key";
                        for (Map.Entry<String, String> entry : maxParameters.entrySet()) {
                            String key = entry.getKey();
                            // The "sdk_key" entry is dropped while the other MAX extra parameters
                            // are copied into a new map.
                            if (sdkKey.equals(key)) {
                                continue;
                            }
                            filteredMaxParameters.put(key, entry.getValue());
                        }
                        NeftaPlugin._extraParams.put("max_extra", filteredMaxParameters);
                    }

                    // The country code is recorded whether or not debug is enabled.
                    NeftaPlugin._instance._state._adProviderCountry = configuration.getCountryCode();
                }

                // The network names are stored as a JSON array, which is left empty when MAX
                // returns null.
                if (networks) {
                    List<MaxMediatedNetworkInfo> maxNetworks = sdk.getAvailableMediatedNetworks();
                    JSONArray availableNetworks = new JSONArray();
                    if (maxNetworks != null) {
                        for (MaxMediatedNetworkInfo network : maxNetworks) {
                            availableNetworks.put(network.getName());
                        }
                    }
                    NeftaPlugin._instance._state._availableNetworks = availableNetworks;
                }
            }
        }
    }

    /**
     * A banner request with no known floor forwards -1.
     */
    public static void OnExternalMediationRequest(MaxAdView ad) {
        OnExternalMediationRequest(ad, -1);
    }

    public static void OnExternalMediationRequest(MaxAdView ad, double instantFloor) {
        OnExternalMediationRequest(AdType.Banner._code, String.valueOf(ad.hashCode()), ad.getAdUnitId(), instantFloor, -1);
    }

    /**
     * Banner request whose floor and refresh count come from a Nefta insight. The interstitial and
     * rewarded overloads below follow the same pattern with their own ad type.
     */
    public static void OnExternalMediationRequest(MaxAdView ad, AdInsight insight) {
        OnExternalMediationRequest(AdType.Banner, String.valueOf(ad.hashCode()), ad.getAdUnitId(), insight);
    }

    public static void OnExternalMediationRequest(MaxInterstitialAd ad) {
        OnExternalMediationRequest(ad, -1);
    }

    public static void OnExternalMediationRequest(MaxInterstitialAd ad, double instantFloor) {
        OnExternalMediationRequest(AdType.Interstitial._code, String.valueOf(ad.hashCode()), ad.getAdUnitId(), instantFloor, -1);
    }

    public static void OnExternalMediationRequest(MaxInterstitialAd ad, AdInsight insight) {
        OnExternalMediationRequest(AdType.Interstitial, String.valueOf(ad.hashCode()), ad.getAdUnitId(), insight);
    }

    public static void OnExternalMediationRequest(MaxRewardedAd ad) {
        OnExternalMediationRequest(ad, -1);
    }

    public static void OnExternalMediationRequest(MaxRewardedAd ad, double instantFloor) {
        OnExternalMediationRequest(AdType.Rewarded._code, String.valueOf(ad.hashCode()), ad.getAdUnitId(), instantFloor, -1);
    }

    public static void OnExternalMediationRequest(MaxRewardedAd ad, AdInsight insight) {
        OnExternalMediationRequest(AdType.Rewarded, String.valueOf(ad.hashCode()), ad.getAdUnitId(), insight);
    }

    // Banner
    public static void OnExternalMediationRequestLoaded(MaxAdView ad, MaxAd maxAd) {
        // The request id is the ad view's hashCode, so it matches the id that the banner request
        // overloads sent.
        OnExternalMediationLoaded(String.valueOf(ad.hashCode()), maxAd);
    }

    public static void OnExternalMediationRequestFailed(MaxAdView ad, MaxError error) {
        OnExternalMediationFailed(String.valueOf(ad.hashCode()), error);
    }

    // Interstitial
    public static void OnExternalMediationRequestLoaded(MaxInterstitialAd ad, MaxAd maxAd) {
        OnExternalMediationLoaded(String.valueOf(ad.hashCode()), maxAd);
    }

    public static void OnExternalMediationRequestFailed(MaxInterstitialAd ad, MaxError error) {
        OnExternalMediationFailed(String.valueOf(ad.hashCode()), error);
    }

    // Rewarded
    public static void OnExternalMediationRequestLoaded(MaxRewardedAd ad, MaxAd maxAd) {
        OnExternalMediationLoaded(String.valueOf(ad.hashCode()), maxAd);
    }

    public static void OnExternalMediationRequestFailed(MaxRewardedAd ad, MaxError error) {
        OnExternalMediationFailed(String.valueOf(ad.hashCode()), error);
    }
}
