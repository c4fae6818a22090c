// Plain stand-in for the Mintegral SDK (not the real SDK), for building and running this project.
package com.mbridge.msdk.out;

import com.mbridge.msdk.MBridgeSDK;

public final class MBridgeSDKFactory {
    private static final MBridgeSDK SDK = new MBridgeSDK();

    private MBridgeSDKFactory() {
    }

    public static MBridgeSDK getMBridgeSDK() {
        return SDK;
    }

    /** Why an ad cannot be loaded, or null when the SDK is up and the token is present. */
    public static String loadError(String token) {
        if (SDK.getStatus() != MBridgeSDK.PLUGIN_LOAD_STATUS.COMPLETED) {
            return "SDK not initialized";
        }
        if (token == null || token.trim().isEmpty()) {
            return "bid token is empty";
        }
        return null;
    }
}
