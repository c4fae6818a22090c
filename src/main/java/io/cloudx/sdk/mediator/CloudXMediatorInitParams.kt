/*
 * Initialization input: the shared base params, a test-mode flag and the listener for the result.
 */
package io.cloudx.sdk.mediator

interface CloudXMediatorInitParams : CloudXMediatorParams {

    val testMode: Boolean

    val listener: CloudXMediatorInitListener
}
