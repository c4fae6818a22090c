// Plain stand-in for the AppLovin MAX SDK (com.applovin), not the real SDK, for building and
// running this project.
package com.applovin.mediation;

public final class MaxErrorCode {

    public static final int NO_FILL = 204;

    private MaxErrorCode() {
    }
}
