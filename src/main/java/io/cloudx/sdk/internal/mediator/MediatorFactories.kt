/*
 * Holds the mediator factories produced by MediatorFactoryResolver, with each map keyed by
 * mediator name. A mediator may appear in some maps and not in others when only some of its
 * classes load.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.mediator.CloudXAppOpenMediatorFactory
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorFactory
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXRewardedMediatorFactory

/**
 * Container for mediator factory objects discovered at runtime.
 */
internal class MediatorFactories(
    val initializers: Map<String, CloudXMediatorInitializer>,
    val appOpens: Map<String, CloudXAppOpenMediatorFactory>,
    val interstitials: Map<String, CloudXInterstitialMediatorFactory>,
    val rewardedAds: Map<String, CloudXRewardedMediatorFactory>
) {
    companion object {
        /**
         * Returned by the resolver when no mediator names are requested, so the caller still
         * receives empty maps instead of null.
         */
        fun empty(): MediatorFactories = MediatorFactories(
            initializers = emptyMap(),
            appOpens = emptyMap(),
            interstitials = emptyMap(),
            rewardedAds = emptyMap()
        )
    }
}
