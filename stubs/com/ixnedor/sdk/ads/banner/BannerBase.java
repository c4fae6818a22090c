// Plain stand-in for the Ixnedor SDK (not the real SDK), for building and running this project.
package com.ixnedor.sdk.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

/** Base of the banner views; holds the last error. */
public abstract class BannerBase extends FrameLayout {
    private String errorMessage;

    protected BannerBase(Context context) {
        super(context);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    protected void setErrorMessage(String message) {
        errorMessage = message;
    }
}
