// Plain stand-in for the Ixnedor SDK (not the real SDK), for building and running this project.
package com.ixnedor.sdk.adsbase.model;

import com.ixnedor.sdk.adsbase.Ad;

public class AdPreferences {
    private String placementId;
    private Ad.AdType type;

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public Ad.AdType getType() {
        return type;
    }

    public void setType(Ad.AdType type) {
        this.type = type;
    }
}
