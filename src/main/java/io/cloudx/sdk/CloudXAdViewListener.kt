/*
 * Extends the basic ad callbacks with expand and collapse notifications.
 */
package io.cloudx.sdk

interface CloudXAdViewListener : CloudXAdListener {
    fun onAdExpanded(cloudXAd: CloudXAd)
    fun onAdCollapsed(cloudXAd: CloudXAd)
}
