package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toAdapterPackagePrefix

/**
 * Discovers adapter metadata via [CloudXAdapterMetadataProvider] interface.
 *
 * For each known ad network:
 * 1. Loads `{PackagePrefix}MetadataProvider` via [AdapterObjectLoader]
 * 2. Reads [CloudXAdapterMetadataProvider] properties
 * 3. Returns [AdapterMetadata] instances
 *
 * Adapters without a loadable MetadataProvider are silently skipped (no metadata available).
 */
internal class AdapterMetadataResolver {

    private val logger = CXLogger.forComponent("AdapterMetadataResolver")

    /**
     * Discovery runs once, on first use, for every AdNetwork entry, not only the configured ones;
     * later calls reuse the same list, so adapters added afterwards are never seen.
     */
    private val cachedMetadata: List<AdapterMetadata> by lazy {
        AdNetwork.entries.mapNotNull { network ->
            val packagePrefix = network.toAdapterPackagePrefix() ?: return@mapNotNull null
            // The class name is the network's adapter package prefix plus "MetadataProvider"; a
            // class that is absent or of the wrong type yields no entry for that network.
            val fullClassName = "${packagePrefix}MetadataProvider"
            (AdapterObjectLoader.load(fullClassName, logger) as? CloudXAdapterMetadataProvider)
                ?.let { provider ->
                    logger.d(
                        "Discovered adapter metadata: network=${network.networkName}, " +
                        "adapterVersion=${provider.adapterVersion}, " +
                        "networkSdkVersion=${provider.networkSdkVersion}, " +
                        "minimumSdkVersion=${provider.minimumSdkVersion}, " +
                        "minimumSdkVersionCode=${provider.minimumSdkVersionCode}, " +
                        "adapterApiVersion=${provider.adapterApiVersion}, " +
                        "extras=${provider.extras}"
                    )
                    // Values are read once from the provider and copied into the data class, so
                    // later changes on the provider are not reflected.
                    AdapterMetadata(
                        network = network,
                        adapterVersion = provider.adapterVersion,
                        networkSdkVersion = provider.networkSdkVersion,
                        minimumSdkVersion = provider.minimumSdkVersion,
                        minimumSdkVersionCode = provider.minimumSdkVersionCode,
                        adapterApiVersion = provider.adapterApiVersion,
                        extras = provider.extras,
                    )
                }
        }
    }

    /**
     * Resolves metadata for all supported ad networks whose adapters are available at runtime.
     */
    fun resolve(): List<AdapterMetadata> = cachedMetadata

    /**
     * Returns metadata for a specific network, or null if the adapter does not provide it.
     */
    fun metadataFor(network: AdNetwork): AdapterMetadata? =
        cachedMetadata.find { it.network == network }

    /**
     * The default instance is shared, so the cached discovery runs at most once for every resolver
     * that uses it.
     */
    companion object {
        /**
         * Lazy singleton instance shared across the library.
         * Thread-safe: initialized at most once on first access.
         */
        val instance: AdapterMetadataResolver by lazy { AdapterMetadataResolver() }
    }
}
