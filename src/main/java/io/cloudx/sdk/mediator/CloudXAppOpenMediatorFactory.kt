/*
 * Abstract factory that turns app-open creation parameters into a CloudXAppOpenMediator.
 */
package io.cloudx.sdk.mediator

abstract class CloudXAppOpenMediatorFactory {

    abstract fun create(params: CloudXAppOpenMediatorParams): CloudXAppOpenMediator
}
