// Plain stand-in for the AppLovin MAX SDK (com.applovin), not the real SDK, for building and
// running this project.
// The country comes from the device locale, since there is no server to report it.
package com.applovin.sdk;

import java.util.Locale;

public class AppLovinSdkConfiguration {

    AppLovinSdkConfiguration() {
    }

    public boolean isTestModeEnabled() {
        // Always false here; the real SDK reports whether test mode is on.
        return false;
    }

    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }
}
