/*
 * Factory inputs for an app open adapter, plus the listener for its events.
 */
package io.cloudx.sdk.adapter

interface CloudXAppOpenAdapterParams : CloudXAdapterFactoryParams {

    val listener: CloudXAppOpenAdapterListener
}
