/*
 * Factory inputs for a native adapter, plus the listener for its events.
 */
package io.cloudx.sdk.adapter

interface CloudXNativeAdAdapterParams : CloudXAdapterFactoryParams {

    val listener: CloudXNativeAdAdapterListener
}
