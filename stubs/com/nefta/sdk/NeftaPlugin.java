// Plain stand-in for the Nefta SDK (com.nefta.sdk), not the real SDK, for building and running
// this project. Init succeeds and calls back on the main looper; the external-mediation reports
// that the real SDK sends to its service are logged instead; insights come back without data.
package com.nefta.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class NeftaPlugin {

    private static final String TAG = "NeftaPlugin";

    public interface IOnReady {
        void OnReady(NeftaPlugin plugin);
    }

    public interface IOnInsights {
        void OnInsights(Insights insights);
    }

    /** Session values that the mediation handler fills in for the debug report. */
    public static class State {
        public boolean _isDebugEnabled;
        public String _adProviderCountry;
        public JSONArray _availableNetworks;
    }

    public static NeftaPlugin _instance;

    public static final Map<String, Object> _extraParams = new HashMap<>();

    public final Context _context;
    public final State _state = new State();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, Integer> retryCounts = new HashMap<>();
    private static int nextRequestId;

    private NeftaPlugin(Context context) {
        _context = context;
    }

    /**
     * Either id must be given; a plugin with neither is refused.
     */
    public static NeftaPlugin NativeInit(
            Context context,
            String appId,
            String clientId,
            IOnReady onReady,
            String mediationProvider,
            String mediationProviderVersion) {
        if (isBlank(appId) && isBlank(clientId)) {
            throw new IllegalArgumentException("Nefta appId or clientId is required");
        }
        NeftaPlugin plugin = new NeftaPlugin(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        _instance = plugin;
        Log.i(TAG, "NativeInit(appId=" + appId + ", clientId=" + clientId + ", provider=" + mediationProvider + " " + mediationProviderVersion + ")");
        if (onReady != null) {
            mainHandler.post(() -> onReady.OnReady(plugin));
        }
        return plugin;
    }

    /**
     * Doubles the delay for each call with the same trigger: 1, 2, 4 ... up to 64 seconds.
     */
    public static float GetRetryDelayInSeconds(AdInsight insight, String trigger) {
        synchronized (retryCounts) {
            Integer count = retryCounts.get(trigger);
            int attempts = count == null ? 0 : count;
            retryCounts.put(trigger, attempts + 1);
            return (float) Math.min(64, 1 << Math.min(attempts, 6));
        }
    }

    public static void OnExternalMediationRequest(
            String mediationProvider,
            int adType,
            String requestId,
            String adUnitId,
            double instantFloor,
            int refreshCount) {
        Log.i(TAG, "OnExternalMediationRequest(provider=" + mediationProvider + ", adType=" + adType
                + ", requestId=" + requestId + ", adUnitId=" + adUnitId + ", floor=" + instantFloor
                + ", refreshCount=" + refreshCount + ")");
    }

    public static void OnExternalMediationResponse(
            String mediationProvider,
            String requestId,
            String adId,
            double revenue,
            String precision,
            int loadState,
            String message,
            String adapterCode,
            String dspName,
            JSONObject customData) {
        Log.i(TAG, "OnExternalMediationResponse(provider=" + mediationProvider + ", requestId=" + requestId
                + ", adId=" + adId + ", revenue=" + revenue + ", precision=" + precision + ", loadState=" + loadState
                + ", message=" + message + ", adapterCode=" + adapterCode + ", dsp=" + dspName + ", data=" + customData + ")");
    }

    public static void OnExternalMediationImpression(
            boolean isClick,
            String mediationProvider,
            JSONObject data,
            String requestId,
            String loadId) {
        Log.i(TAG, "OnExternalMediationImpression(isClick=" + isClick + ", provider=" + mediationProvider
                + ", requestId=" + requestId + ", loadId=" + loadId + ", data=" + data + ")");
    }

    public void GetInsights(int insights, AdInsight previousInsight, IOnInsights callback) {
        int requestId = newRequestId();
        Log.i(TAG, "GetInsights(insights=" + insights + ", requestId=" + requestId + ")");
        mainHandler.post(() -> callback.OnInsights(new Insights(requestId)));
    }

    public void GetInsightsBridge(int insights, int requestId, int floorPrice) {
        Log.i(TAG, "GetInsightsBridge(insights=" + insights + ", requestId=" + requestId + ", floorPrice=" + floorPrice + ")");
    }

    private static synchronized int newRequestId() {
        return nextRequestId++;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
