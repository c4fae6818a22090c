// Plain stand-in for the Nefta SDK (com.nefta.sdk), not the real SDK, for building and running
// this project.
// Without the Nefta service there is no insight data, so a result carries only its request id.
package com.nefta.sdk;

public class Insights {

    public final int _requestId;

    public Insights(int requestId) {
        _requestId = requestId;
    }
}
