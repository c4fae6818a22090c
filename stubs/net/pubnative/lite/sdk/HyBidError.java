// Plain stand-in for the Verve HyBid SDK (not the real SDK), for building and running this project.
package net.pubnative.lite.sdk;

public class HyBidError extends Exception {
    private final HyBidErrorCode errorCode;

    public HyBidError(HyBidErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public HyBidErrorCode getErrorCode() {
        return errorCode;
    }
}
