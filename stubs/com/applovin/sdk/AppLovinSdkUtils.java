// Plain stand-in for the AppLovin MAX SDK (com.applovin), not the real SDK, for building and
// running this project.
package com.applovin.sdk;

public class AppLovinSdkUtils {

    /**
     * Unlike the real Size, this one has no getWidth or getHeight.
     */
    public static class Size {
        private final int width;
        private final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "(" + width + "x" + height + ")";
        }
    }
}
