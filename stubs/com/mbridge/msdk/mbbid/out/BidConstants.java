// Plain stand-in for the Mintegral SDK (not the real SDK), for building and running this project.
package com.mbridge.msdk.mbbid.out;

public final class BidConstants {
    public static final String BID_FILTER_KEY_AD_TYPE = "ad_type";

    private BidConstants() {
    }
}
