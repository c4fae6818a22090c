// Plain stand-in for the Mintegral SDK (not the real SDK), for building and running this project.
package com.mbridge.msdk;

public final class MBridgeConstans {
    public static boolean DEBUG = false;

    private MBridgeConstans() {
    }
}
