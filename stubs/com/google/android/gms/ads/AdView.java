// Plain stand-in for Google Mobile Ads (not the real SDK), for building and running this project.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
