// Plain stand-in for the Verve HyBid SDK (not the real SDK), for building and running this project.
package net.pubnative.lite.sdk.models;

public enum ImpressionTrackingMethod { AD_RENDERED, AD_VIEWABLE }
