// Plain stand-in for the Ixnedor SDK (not the real SDK), for building and running this project.
package com.ixnedor.sdk.ads.nativead;

public interface NativeAdDisplayListener {
    void adHidden(NativeAdInterface ad);

    void adDisplayed(NativeAdInterface ad);

    void adClicked(NativeAdInterface ad);

    void adNotDisplayed(NativeAdInterface ad);
}
