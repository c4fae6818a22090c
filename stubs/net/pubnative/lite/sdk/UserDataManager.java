// Plain stand-in for the Verve HyBid SDK (not the real SDK), for building and running this project.
package net.pubnative.lite.sdk;

/** Holds the privacy strings the host sets. */
public class UserDataManager {
    private volatile String gdprConsentString;
    private volatile String usPrivacyString;

    public String getIABGDPRConsentString() {
        return gdprConsentString;
    }

    public void setIABGDPRConsentString(String value) {
        gdprConsentString = value;
    }

    public String getIABUSPrivacyString() {
        return usPrivacyString;
    }

    public void setIABUSPrivacyString(String value) {
        usPrivacyString = value;
    }
}
