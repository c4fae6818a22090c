// Plain stand-in for the Verve HyBid SDK (not the real SDK), for building and running this project.
package net.pubnative.lite.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import org.json.JSONObject;

public final class HyBid {
    /** Ad callbacks arrive later on the main looper, as with the real SDK. */
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile String appToken;
    private static volatile Application application;
    private static volatile boolean testMode;
    private static final UserDataManager USER_DATA_MANAGER = new UserDataManager();

    private HyBid() {
    }

    /** A blank app token leaves the SDK uninitialized. */
    public static void initialize(String appToken, Application application) {
        if (appToken == null || appToken.trim().isEmpty()) {
            return;
        }
        HyBid.application = application;
        HyBid.appToken = appToken;
    }

    public static boolean isInitialized() {
        return appToken != null;
    }

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    public static String getHyBidVersion() {
        // A fixed string in this stub, while HyBid returns the version of the SDK actually linked.
        return "3.6.0";
    }

    public static UserDataManager getUserDataManager() {
        return isInitialized() ? USER_DATA_MANAGER : null;
    }

    /** The request signal is built from the app token, the package and the privacy strings. */
    public static String getEncodedCustomRequestSignalData() {
        if (!isInitialized()) {
            return null;
        }
        try {
            JSONObject signal = new JSONObject()
                    .put("app_token", appToken)
                    .put("package", application != null ? application.getPackageName() : null)
                    .put("test", testMode)
                    .put("gdpr_consent", USER_DATA_MANAGER.getIABGDPRConsentString())
                    .put("us_privacy", USER_DATA_MANAGER.getIABUSPrivacyString());
            return android.util.Base64.encodeToString(signal.toString().getBytes("UTF-8"), android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** Why an ad markup cannot be served, or null. */
    public static HyBidError checkAd(String adm) {
        if (!isInitialized()) {
            return new HyBidError(HyBidErrorCode.NOT_INITIALISED, "HyBid SDK not initialized");
        }
        if (adm == null || adm.trim().isEmpty()) {
            return new HyBidError(HyBidErrorCode.NULL_AD, "ad markup is empty");
        }
        return null;
    }
}
