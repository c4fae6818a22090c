/*
 * Abstract factory that turns rewarded creation parameters into a CloudXRewardedMediator.
 */
package io.cloudx.sdk.mediator

abstract class CloudXRewardedMediatorFactory {

    abstract fun create(params: CloudXRewardedMediatorParams): CloudXRewardedMediator
}
