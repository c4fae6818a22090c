/*
 * Creation parameters for rewarded mediators: the shared base plus an ad unit id.
 */
package io.cloudx.sdk.mediator

interface CloudXRewardedMediatorParams : CloudXMediatorParams {

    val adUnitId: String
}
