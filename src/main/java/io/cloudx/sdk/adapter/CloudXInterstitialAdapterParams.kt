/*
 * Factory inputs for an interstitial adapter, plus the listener for its events.
 */
package io.cloudx.sdk.adapter

interface CloudXInterstitialAdapterParams : CloudXAdapterFactoryParams {

    val listener: CloudXInterstitialAdapterListener
}
