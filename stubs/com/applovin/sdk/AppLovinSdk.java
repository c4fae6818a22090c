// Plain stand-in for the AppLovin MAX SDK (com.applovin), not the real SDK, for building and
// running this project.
// No mediated network adapters are present in this build, so the list of available networks is
// empty.
package com.applovin.sdk;

import android.content.Context;

import com.applovin.mediation.MaxMediatedNetworkInfo;

import java.util.Collections;
import java.util.List;

public class AppLovinSdk {

    public static final String VERSION = "13.3.1";
    public static final int VERSION_CODE = 13_03_01_00;

    private static AppLovinSdk instance;

    private final AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration();
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public List<MaxMediatedNetworkInfo> getAvailableMediatedNetworks() {
        return Collections.emptyList();
    }
}
