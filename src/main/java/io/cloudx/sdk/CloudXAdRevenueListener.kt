/*
 * Callback reporting paid revenue for a given ad to the listener.
 */
package io.cloudx.sdk

interface CloudXAdRevenueListener {
    fun onAdRevenuePaid(cloudXAd: CloudXAd)
}
