// Plain stand-in for the AppLovin MAX SDK (com.applovin), not the real SDK, for building and
// running this project.
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdkUtils;

public interface MaxAd {
    MaxAdFormat getFormat();

    AppLovinSdkUtils.Size getSize();

    String getAdUnitId();

    String getNetworkName();

    String getPlacement();

    String getCreativeId();

    String getDspName();

    String getDspId();

    double getRevenue();

    String getRevenuePrecision();

    long getRequestLatencyMillis();

    MaxAdWaterfallInfo getWaterfall();
}
