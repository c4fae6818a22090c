// Plain stand-in for the DT Exchange (Fyber Marketplace) SDK (not the real SDK), for building and running this project.
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InneractiveAdManager {
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile boolean initialized;
    private static volatile String appId;
    private static volatile String mediationName;
    private static volatile String mediationVersion;
    private static volatile Boolean gdprConsent;
    private static volatile String gdprConsentString;
    private static volatile String usPrivacyString;
    private static volatile boolean muteVideo;

    private InneractiveAdManager() {
    }

    /** A blank app id is refused; otherwise init succeeds. The listener is called on the main looper. */
    public static void initialize(Context context, final String appId, final OnFyberMarketplaceInitializedListener listener) {
        // Any non-blank app id succeeds at once without contacting a server, and FAILED or
        // FAILED_NO_KITS_DETECTED is never reported here, unlike the real SDK, which fetches its
        // remote configuration during initialization.
        final boolean valid = appId != null && !appId.trim().isEmpty();
        if (valid) {
            InneractiveAdManager.appId = appId;
            initialized = true;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFyberMarketplaceInitialized(valid
                            ? OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY
                            : OnFyberMarketplaceInitializedListener.FyberInitStatus.INVALID_APP_ID);
                }
            }
        });
    }

    public static boolean wasInitialized() {
        return initialized;
    }

    public static void setMediationName(String name) {
        mediationName = name;
    }

    public static void setMediationVersion(String version) {
        mediationVersion = version;
    }

    public static void setGdprConsent(boolean consent) {
        gdprConsent = consent;
    }

    public static void setGdprConsentString(String consentString) {
        gdprConsentString = consentString;
    }

    public static void clearGdprConsentData() {
        gdprConsent = null;
        gdprConsentString = null;
    }

    public static void setUSPrivacyString(String value) {
        usPrivacyString = value;
    }

    public static void setMuteVideo(boolean mute) {
        muteVideo = mute;
    }
}
