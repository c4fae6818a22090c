/*
 * Builds MediatorFactories from a set of mediator names. It first checks each mediator's metadata
 * against the SDK build info, then loads objects by fixed class names. Each compatible mediator
 * gets four lookups, one per factory kind, and a found object is stored under the mediator name
 * only if it has the expected type. Incompatible mediators are logged and skipped without stopping
 * the rest. The metadata resolver, build info and object loader are constructor parameters with
 * defaults, so they can be replaced.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorFactory
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorFactory
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXRewardedMediatorFactory

/**
 * Loads mediator factory objects (initializers, ad factories) for the given mediators,
 * gated by compatibility metadata.
 */
internal class MediatorFactoryResolver(
    private val metadataResolver: MediatorMetadataResolver = MediatorMetadataResolver.instance,
    private val buildInfo: BuildInfoProvider = BuildInfoProvider(),
    private val loadObject: (String, CloudXLogger) -> Any? = MediatorObjectLoader::load,
) {
    private val logger = CXLogger.forComponent("MediatorFactoryResolver")

    fun resolveMediatorFactories(
        mediatorNames: Set<String>
    ): MediatorFactories {
        // An empty set returns empty maps without logging or any metadata lookups.
        if (mediatorNames.isEmpty()) {
            return MediatorFactories.empty()
        }

        // Names are sorted only for this log line, which gives a stable order whatever the set's
        // iteration order.
        logger.i("Resolving mediator factories for: ${mediatorNames.sorted().joinToString(", ")}")

        // These maps collect results across the loop; each mediator writes at most one entry per
        // map, under its own name.
        val initializers = mutableMapOf<String, CloudXMediatorInitializer>()
        val appOpenFactories = mutableMapOf<String, CloudXAppOpenMediatorFactory>()
        val interstitialFactories = mutableMapOf<String, CloudXInterstitialMediatorFactory>()
        val rewardedFactories = mutableMapOf<String, CloudXRewardedMediatorFactory>()

        mediatorNames.forEach { mediatorName ->
            val metadata = metadataResolver.metadataFor(mediatorName)
            val compat = checkCompatibility(mediatorName, metadata)
            when (compat) {
                is CXResult.Failure -> {
                    logger.e(compat.error.message)
                    // Ends only this mediator's iteration; the remaining names are still checked
                    // and resolved.
                    return@forEach
                }
                is CXResult.Success -> Unit
            }

            // Class names follow a fixed pattern: for a mediator named "foo", the initializer is
            // looked up as io.cloudx.mediator.foo.Initializer, and the three factory suffixes are
            // handled the same way.
            val packagePrefix = "io.cloudx.mediator.$mediatorName."
            resolveFactory(packagePrefix, "Initializer", mediatorName, initializers)
            resolveFactory(packagePrefix, "AppOpenFactory", mediatorName, appOpenFactories)
            resolveFactory(packagePrefix, "InterstitialFactory", mediatorName, interstitialFactories)
            resolveFactory(packagePrefix, "RewardedFactory", mediatorName, rewardedFactories)

            // Each flag shows whether that kind's lookup produced an object of the expected type.
            logger.d(
                "Resolved $mediatorName mediator factories: initializer=${initializers.containsKey(mediatorName)}, " +
                        "appOpen=${appOpenFactories.containsKey(mediatorName)}, " +
                        "interstitial=${interstitialFactories.containsKey(mediatorName)}, " +
                        "rewarded=${rewardedFactories.containsKey(mediatorName)}"
            )
        }

        return MediatorFactories(
            initializers = initializers,
            appOpens = appOpenFactories,
            interstitials = interstitialFactories,
            rewardedAds = rewardedFactories
        )
    }

    private fun checkCompatibility(
        mediatorName: String,
        metadata: MediatorMetadata?
    ): CXResult<Unit> {
        if (metadata == null) {
            return CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION.toFailure(
                "$mediatorName mediator has no MetadataProvider, skipping incompatible module"
            )
        }
        // The mediator API version must match exactly, so a mediator built for either a newer or
        // an older API version is rejected.
        if (metadata.mediatorApiVersion != buildInfo.mediatorApiVersion) {
            return CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION.toFailure(
                "$mediatorName mediator API version (${metadata.mediatorApiVersion}) " +
                        "does not match SDK (${buildInfo.mediatorApiVersion}), skipping"
            )
        }
        // Version codes are compared as numbers, while the message shows the readable version
        // names; a current code equal to the minimum passes.
        if (buildInfo.sdkVersionCode < metadata.minimumSdkVersionCode) {
            return CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION.toFailure(
                "$mediatorName mediator requires CloudX SDK >= ${metadata.minimumSdkVersion}, " +
                        "current SDK is ${buildInfo.sdkVersion}, skipping"
            )
        }
        return Unit.toSuccess()
    }

    /**
     * T is reified and inferred from the value type of destination, so the as? cast checks the
     * real class at runtime. A null from the loader, or an object of another type, leaves the map
     * untouched and raises no error.
     */
    private inline fun <reified T> resolveFactory(
        packagePrefix: String,
        classNameSuffix: String,
        mediatorName: String,
        destination: MutableMap<String, T>
    ) {
        (loadObject("$packagePrefix$classNameSuffix", logger) as? T)?.let {
            destination[mediatorName] = it
        }
    }
}
