// Plain stand-in for the Ixnedor SDK (not the real SDK), for building and running this project.
package com.ixnedor.sdk.ads.nativead;

public interface NativeAdInterface {
    String getTitle();

    String getDescription();

    String getCallToAction();

    float getRating();
}
