/*
 * Creation parameters for app-open mediators: the shared base plus an ad unit id.
 */
package io.cloudx.sdk.mediator

interface CloudXAppOpenMediatorParams : CloudXMediatorParams {

    val adUnitId: String
}
