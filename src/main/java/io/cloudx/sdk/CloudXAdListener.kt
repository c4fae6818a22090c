/*
 * Callbacks for ad load success, load failure by ad unit id, and clicks.
 */
package io.cloudx.sdk

interface CloudXAdListener {
    fun onAdLoaded(cloudXAd: CloudXAd)
    fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError)
    fun onAdClicked(cloudXAd: CloudXAd)
}
