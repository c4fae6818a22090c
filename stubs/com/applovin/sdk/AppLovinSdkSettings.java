// Plain stand-in for the AppLovin MAX SDK (com.applovin), not the real SDK, for building and
// running this project.
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdkSettings {

    private final Map<String, String> extraParameters = new HashMap<>();

    AppLovinSdkSettings() {
    }

    public Map<String, String> getExtraParameters() {
        // Always empty here; the real SDK returns what setExtraParameter stored.
        return new HashMap<>(extraParameters);
    }
}
