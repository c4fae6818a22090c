// Plain stand-in for the Ixnedor SDK (not the real SDK), for building and running this project.
package com.ixnedor.sdk.adsbase.adlisteners;

public interface OnUserRewardedListener {
    void onUserRewarded();
}
