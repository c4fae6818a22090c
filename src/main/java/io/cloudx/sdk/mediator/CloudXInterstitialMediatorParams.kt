/*
 * Creation parameters for interstitial mediators: the shared base plus an ad unit id.
 */
package io.cloudx.sdk.mediator

interface CloudXInterstitialMediatorParams : CloudXMediatorParams {

    val adUnitId: String
}
