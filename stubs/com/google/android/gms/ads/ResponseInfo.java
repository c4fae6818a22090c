// Plain stand-in for Google Mobile Ads (not the real SDK), for building and running this project.
package com.google.android.gms.ads;

import android.os.Bundle;
import java.util.UUID;

/** Describes one ad response. The stand-in serves the ad itself, so no mediated source is named. */
public class ResponseInfo {
    private final String responseId;
    private final AdapterResponseInfo loadedAdapterResponseInfo;
    private final Bundle responseExtras;

    public ResponseInfo(String responseId, AdapterResponseInfo loadedAdapterResponseInfo, Bundle responseExtras) {
        this.responseId = responseId;
        this.loadedAdapterResponseInfo = loadedAdapterResponseInfo;
        this.responseExtras = responseExtras;
    }

    /** A response with a fresh id and nothing else. */
    public static ResponseInfo create() {
        return new ResponseInfo(UUID.randomUUID().toString(), null, new Bundle());
    }

    public String getResponseId() {
        return responseId;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }

    public Bundle getResponseExtras() {
        return responseExtras;
    }
}
