/*
 * Turns the set of configured ad networks into an AdapterFactories bundle by loading each
 * network's adapter objects reflectively, by class name. For every network except CloudX, the
 * adapter's metadata is checked against this SDK's build info before any adapter class is loaded.
 * Adapters that fail the check are logged, reported to the telemetry tracker and skipped. Results
 * go into one map per object kind, keyed by network, and a fixed renderer factory set is always
 * attached. The call fails when no networks are given or when no network yields an initializer.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.renderer.CloudXRendererAdViewFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererInitializer
import io.cloudx.sdk.internal.renderer.CloudXRendererInterstitialFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererRewardedFactory
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

/**
 * Both collaborators have defaults, the shared AdapterMetadataResolver instance and a fresh
 * BuildInfoProvider, so either can be replaced through the constructor.
 */
internal class AdapterFactoryResolver(
    private val metadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.instance,
    private val buildInfo: BuildInfoProvider = BuildInfoProvider(),
) {
    private val logger = CXLogger.forComponent("AdapterFactoryResolver")

    /**
     * Resolves all adapter factories for the given networks.
     *
     * - [CloudX] network gets a hardcoded [CloudXRendererInitializer] (not from metadata).
     * - Other networks get initializers from their separately resolved [CloudXAdapterInitializer].
     * - Format-specific factories are loaded by the adapter package prefix plus a format suffix.
     * - Networks with incompatible adapters are skipped with an error log and telemetry metric.
     * - Returns a failure if no adapters can be initialized.
     */
    fun resolveAdapterFactories(
        networks: Set<AdNetwork>,
        tracker: MetricsTelemetryTracker,
    ): CXResult<AdapterFactories> {
        // An empty set fails at once, before anything is logged or loaded.
        if (networks.isEmpty()) {
            logger.e("No ad networks configured")
            return CloudXErrorCode.NO_NETWORKS_CONFIGURED.toFailure()
        }

        // Names are sorted so the log line reads the same whatever order the set iterates in.
        logger.i("Resolving adapter factories for: ${networks.map { it.networkName }.sorted().joinToString()}")

        // Each network is visited once, so each map holds at most one entry per network, and any
        // map may stay empty.
        val adapterInitializers : MutableMap<AdNetwork, CloudXAdapterInitializer> = mutableMapOf()
        val bidRequestExtrasProviders : MutableMap<AdNetwork, CloudXAdapterBidRequestExtrasProvider> = mutableMapOf()
        val adViewFactories : MutableMap<AdNetwork, CloudXAdViewAdapterFactory> = mutableMapOf()
        val interstitialFactories : MutableMap<AdNetwork, CloudXInterstitialAdapterFactory> = mutableMapOf()
        val appOpenFactories : MutableMap<AdNetwork, CloudXAppOpenAdapterFactory> = mutableMapOf()
        val rewardedFactories : MutableMap<AdNetwork, CloudXRewardedAdapterFactory> = mutableMapOf()
        val nativeFactories : MutableMap<AdNetwork, CloudXNativeAdAdapterFactory> = mutableMapOf()

        for (network in networks) {
            when (network) {
                // CloudX skips the metadata check and adds only an initializer, with no per-format
                // factories; its ad formats come from the renderer set attached at the end.
                AdNetwork.CloudX -> {
                    // Initializer for CloudX is SDK-owned, not from metadata
                    adapterInitializers[network] = CloudXRendererInitializer
                }
                else -> {
                    // A network with no package prefix is skipped with no log and no telemetry.
                    val adapterPackagePrefix = network.toAdapterPackagePrefix() ?: continue

                    // Check compatibility before loading any classes
                    val metadata = this.metadataResolver.metadataFor(network)
                    // Running the check first means an incompatible adapter never has any of its
                    // classes loaded by this method.
                    val compatibilityResult = this.checkAdapterCompatibility(
                        network = network,
                        metadata = metadata
                    )
                    when (compatibilityResult) {
                        is CXResult.Failure -> {
                            logger.e(compatibilityResult.error.message)
                            tracker.track(
                                TelemetryMetric.AdapterCompatibilityFailure(
                                    network = network.networkName,
                                    error = compatibilityResult.error.toTelemetryError(),
                                    adapterVersion = metadata?.adapterVersion,
                                    networkSdkVersion = metadata?.networkSdkVersion,
                                    minimumSdkVersion = metadata?.minimumSdkVersion,
                                    adapterApiVersion = metadata?.adapterApiVersion,
                                )
                            )
                            // Skipping here leaves the network out of every map, including the
                            // initializers map.
                            continue
                        }
                        is CXResult.Success -> {}
                    }

                    // Resolve initializer separately
                    AdapterObjectLoader.load<Any>(
                        "${adapterPackagePrefix}Initializer",
                        logger,
                        tracker,
                    ).let { (it as? CloudXAdapterInitializer)?.let { typedValue -> adapterInitializers[network] = typedValue } }

                    // Each lookup is independent and is loaded as Any, then safe-cast; a missing
                    // class or an object of the wrong type simply adds no entry, so a network can
                    // end up with format factories but no initializer, or the reverse.
                    AdapterObjectLoader.load<Any>(
                        "${adapterPackagePrefix}BidRequestExtrasProvider",
                        logger,
                        tracker,
                    ).let { (it as? CloudXAdapterBidRequestExtrasProvider)?.let { typedValue -> bidRequestExtrasProviders[network] = typedValue } }


                    // Generic factory resolution for all adapter formats
                    AdapterObjectLoader.load<Any>(
                        "${adapterPackagePrefix}AdViewFactory",
                        logger,
                        tracker,
                    )
                        .let { (it as? CloudXAdViewAdapterFactory)?.let { typedValue -> adViewFactories[network] = typedValue } }


                    // The class name is the prefix followed directly by the suffix with no
                    // separator, so prefix P gives PInterstitialFactory.
                    AdapterObjectLoader.load<Any>(
                        "${adapterPackagePrefix}InterstitialFactory",
                        logger,
                        tracker,
                    )
                        .let { (it as? CloudXInterstitialAdapterFactory)?.let { typedValue -> interstitialFactories[network] = typedValue } }


                    // App-open factories come only from adapters; the renderer set attached below
                    // has no app-open entry.
                    AdapterObjectLoader.load<Any>(
                        "${adapterPackagePrefix}AppOpenFactory",
                        logger,
                        tracker,
                    )
                        .let { (it as? CloudXAppOpenAdapterFactory)?.let { typedValue -> appOpenFactories[network] = typedValue } }


                    AdapterObjectLoader.load<Any>(
                        "${adapterPackagePrefix}RewardedFactory",
                        logger,
                        tracker,
                    )
                        .let { (it as? CloudXRewardedAdapterFactory)?.let { typedValue -> rewardedFactories[network] = typedValue } }


                    // Native factories likewise come only from adapters; the renderer set attached
                    // below has no native entry.
                    AdapterObjectLoader.load<Any>(
                        "${adapterPackagePrefix}NativeFactory",
                        logger,
                        tracker,
                    )
                        .let { (it as? CloudXNativeAdAdapterFactory)?.let { typedValue -> nativeFactories[network] = typedValue } }
                }
            }
        }

        // Only initializers decide success: a set that contains CloudX always passes, while a set
        // of adapters that all failed or were missing ends here.
        if (adapterInitializers.isEmpty()) {
            logger.e("No ad network adapters found")
            return CloudXErrorCode.NO_ADAPTERS_FOUND.toFailure()
        }

        // The renderer factory set is the same on every call and does not depend on which networks
        // resolved.
        return AdapterFactories(
            initializers = adapterInitializers,
            adapterBidRequestExtrasProviders = bidRequestExtrasProviders,
            banners = adViewFactories,
            interstitials = interstitialFactories,
            appOpens = appOpenFactories,
            rewardedAds = rewardedFactories,
            nativeAds = nativeFactories,
            renderer = CloudXRendererFactorySet(
                banner         = CloudXRendererAdViewFactory,
                interstitial   = CloudXRendererInterstitialFactory,
                rewarded       = CloudXRendererRewardedFactory,
            ),
        ).toSuccess()
    }

    /**
     * Checks whether an adapter is compatible with the current SDK version.
     *
     * Validates that the adapter has metadata and its API version matches
     * the SDK's [BuildInfoProvider.adapterApiVersion].
     * Also validates that the current SDK version meets the adapter's minimum requirement.
     */
    private fun checkAdapterCompatibility(network: AdNetwork, metadata: AdapterMetadata?): CXResult<Unit> {
        // Null metadata means the metadata resolver found no loadable MetadataProvider for this
        // network.
        if (metadata == null) {
            return CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toFailure(
                "${network.networkName} adapter has no MetadataProvider, skipping (incompatible adapter version)",
            )
        }

        // This is exact equality, not a range, so an adapter API version either above or below the
        // SDK's is rejected, for example 2 against 3 or 4 against 3.
        if (metadata.adapterApiVersion != buildInfo.adapterApiVersion) {
            return CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toFailure(
                "${network.networkName} adapter API version (${metadata.adapterApiVersion}) " +
                        "does not match SDK (${buildInfo.adapterApiVersion}), skipping",
            )
        }

        // The integer codes are compared, not the version strings, and equal values pass; an SDK
        // code of 10 against a minimum of 12 fails, and the message shows the string forms.
        if (buildInfo.sdkVersionCode < metadata.minimumSdkVersionCode) {
            return CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toFailure(
                "${network.networkName} adapter requires CloudX SDK >= ${metadata.minimumSdkVersion}, " +
                        "current SDK is ${buildInfo.sdkVersion}, skipping",
            )
        }

        // Success carries no value; callers only branch on Failure versus Success.
        return Unit.toSuccess()
    }

    /**
     * Reflectively loads a format-specific factory via [AdapterObjectLoader].
     */
    private inline fun <reified T : Any> resolveFactory(
        adapterPackagePrefix: String,
        classNameSuffix: String,
        network: AdNetwork,
        destination: MutableMap<AdNetwork, T>,
        tracker: MetricsTelemetryTracker,
    ) {
        // The reified T lets the safe cast check the real factory type at runtime, so an object of
        // another type adds no entry to destination.
        val fullClassName = "${adapterPackagePrefix}${classNameSuffix}"
        (AdapterObjectLoader.load(fullClassName, logger, tracker) as? T)?.let { destination[network] = it }
    }
}
