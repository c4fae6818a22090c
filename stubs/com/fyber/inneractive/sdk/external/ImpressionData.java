// Plain stand-in for the DT Exchange (Fyber Marketplace) SDK (not the real SDK), for building and running this project.
package com.fyber.inneractive.sdk.external;

public class ImpressionData {
    private final String creativeId;

    public ImpressionData(String creativeId) {
        this.creativeId = creativeId;
    }

    public String getCreativeId() {
        return creativeId;
    }
}
