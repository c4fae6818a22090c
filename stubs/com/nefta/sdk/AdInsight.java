// Plain stand-in for the Nefta SDK (com.nefta.sdk), not the real SDK, for building and running
// this project.
package com.nefta.sdk;

public class AdInsight {

    public final int _requestId;
    public final double _floorPrice;

    public AdInsight(int requestId, double floorPrice) {
        _requestId = requestId;
        _floorPrice = floorPrice;
    }
}
