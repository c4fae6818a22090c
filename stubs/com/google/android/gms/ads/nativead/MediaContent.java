// Plain stand-in for Google Mobile Ads (not the real SDK), for building and running this project.
package com.google.android.gms.ads.nativead;

public class MediaContent {
    private final float aspectRatio;
    private final boolean videoContent;
    private final float duration;

    public MediaContent(float aspectRatio, boolean videoContent, float duration) {
        this.aspectRatio = aspectRatio;
        this.videoContent = videoContent;
        this.duration = duration;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public boolean hasVideoContent() {
        return videoContent;
    }

    public float getDuration() {
        return duration;
    }
}
