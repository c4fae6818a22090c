// Plain stand-in for the Mintegral SDK (not the real SDK), for building and running this project.
package com.mbridge.msdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.mbridge.msdk.out.SDKInitStatusListener;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** The SDK: init succeeds for a non-blank app id and key and reports on the main looper. */
public class MBridgeSDK {
    public enum PLUGIN_LOAD_STATUS { INITIAL, LOADING, COMPLETED }

    static final String KEY_APP_ID = "appId";
    static final String KEY_APP_KEY = "appKey";
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    // True while an init is running; sdkInited is set once one succeeds.
    private volatile boolean isInitStarted;
    private final AtomicBoolean sdkInited = new AtomicBoolean(false);
    private volatile PLUGIN_LOAD_STATUS status = PLUGIN_LOAD_STATUS.INITIAL;
    private volatile Integer consentStatus;
    private volatile Boolean doNotTrack;

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put(KEY_APP_ID, appId);
        map.put(KEY_APP_KEY, appKey);
        return map;
    }

    public void init(Map<String, String> configMap, Context context, final SDKInitStatusListener listener) {
        final String appId = configMap == null ? null : configMap.get(KEY_APP_ID);
        final String appKey = configMap == null ? null : configMap.get(KEY_APP_KEY);
        isInitStarted = true;
        status = PLUGIN_LOAD_STATUS.LOADING;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (appId == null || appId.trim().isEmpty() || appKey == null || appKey.trim().isEmpty()) {
                    status = PLUGIN_LOAD_STATUS.INITIAL;
                    isInitStarted = false;
                    if (listener != null) {
                        listener.onInitFail("app id or app key is blank");
                    }
                    return;
                }
                sdkInited.set(true);
                isInitStarted = false;
                status = PLUGIN_LOAD_STATUS.COMPLETED;
                if (listener != null) {
                    listener.onInitSuccess();
                }
            }
        });
    }

    public PLUGIN_LOAD_STATUS getStatus() {
        return status;
    }

    public void setConsentStatus(Context context, int consent) {
        consentStatus = consent;
    }

    public void setConsentStatus(Context context) {
        consentStatus = null;
    }

    /**
     * Consent and do-not-track are only recorded here and nothing in this stub reads them, unlike
     * the Mintegral SDK, which applies them to its data collection.
     */
    public void setDoNotTrackStatus(Context context, boolean doNotTrack) {
        this.doNotTrack = doNotTrack;
    }
}
