// Plain stand-in for the Ixnedor SDK (not the real SDK), for building and running this project.
package com.ixnedor.sdk.adsbase;

import android.content.Context;

public class IxnedorRewardedAd extends IxnedorInterstitialAd {
    public IxnedorRewardedAd(Context context) {
        super(context);
    }
}
