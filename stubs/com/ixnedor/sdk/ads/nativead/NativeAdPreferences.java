// Plain stand-in for the Ixnedor SDK (not the real SDK), for building and running this project.
package com.ixnedor.sdk.ads.nativead;

import com.ixnedor.sdk.adsbase.model.AdPreferences;

public class NativeAdPreferences extends AdPreferences {
    public enum NativeAdBitmapSize {
        SIZE72X72(72, 72), SIZE100X100(100, 100), SIZE150X150(150, 150), SIZE340X340(340, 340), SIZE1200X628(1200, 628);

        final int width;
        final int height;

        NativeAdBitmapSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        static NativeAdBitmapSize ofOrdinal(int ordinal) {
            NativeAdBitmapSize[] sizes = values();
            return sizes[Math.max(0, Math.min(ordinal, sizes.length - 1))];
        }
    }

    private int adsNumber = 1;
    private boolean autoBitmapDownload;
    private int primaryImageSize = NativeAdBitmapSize.SIZE150X150.ordinal();
    private int secondaryImageSize = NativeAdBitmapSize.SIZE100X100.ordinal();

    public int getAdsNumber() {
        return adsNumber;
    }

    public void setAdsNumber(int adsNumber) {
        this.adsNumber = adsNumber;
    }

    public boolean getAutoBitmapDownload() {
        return autoBitmapDownload;
    }

    public void setAutoBitmapDownload(boolean autoBitmapDownload) {
        this.autoBitmapDownload = autoBitmapDownload;
    }

    public int getPrimaryImageSize() {
        return primaryImageSize;
    }

    public void setPrimaryImageSize(int size) {
        primaryImageSize = size;
    }

    public int getSecondaryImageSize() {
        return secondaryImageSize;
    }

    public void setSecondaryImageSize(int size) {
        secondaryImageSize = size;
    }
}
