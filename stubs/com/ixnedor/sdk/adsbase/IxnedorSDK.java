// Plain stand-in for the Ixnedor SDK (not the real SDK), for building and running this project.
package com.ixnedor.sdk.adsbase;

import android.content.Context;
import android.content.SharedPreferences;

public final class IxnedorSDK {
    private static final String PREFS = "com.ixnedor.sdk.extras";

    private static volatile String appId;
    private static volatile boolean testAdsEnabled;
    private static volatile boolean returnAds;

    private IxnedorSDK() {
    }

    /** Init records the app id; a blank id is refused. */
    public static void init(Context context, String appId, boolean returnAds) {
        if (appId == null || appId.trim().isEmpty()) {
            throw new IllegalArgumentException("app id is blank");
        }
        IxnedorSDK.appId = appId;
        IxnedorSDK.returnAds = returnAds;
    }

    public static void setTestAdsEnabled(boolean enabled) {
        testAdsEnabled = enabled;
    }

    /** Stores the consent the host gives, with its type and time. */
    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
        getExtras(context).edit()
                .putBoolean("consent_" + consentType, enabled)
                .putLong("consent_" + consentType + "_ts", timestamp)
                .apply();
    }

    public static SharedPreferences getExtras(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
