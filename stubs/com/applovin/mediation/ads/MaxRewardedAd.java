// Plain stand-in for the AppLovin MAX SDK (com.applovin), not the real SDK, for building and
// running this project.
package com.applovin.mediation.ads;

import android.content.Context;

public class MaxRewardedAd {

    private final String adUnitId;

    public MaxRewardedAd(String adUnitId, Context context) {
        if (adUnitId == null || adUnitId.trim().isEmpty()) {
            throw new IllegalArgumentException("No ad unit ID specified");
        }
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }
}
