// Plain stand-in for the DT Exchange (Fyber Marketplace) SDK (not the real SDK), for building and running this project.
package com.fyber.inneractive.sdk.external;

public interface VideoContentListener {
    void onProgress(int totalDurationMillis, int positionMillis);

    void onCompleted();

    @Deprecated
    void onPlayerError();
}
