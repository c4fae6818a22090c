/*
 * Finds mediator metadata by loading one provider object per mediator name through reflection.
 * Each outcome, found or missing, is cached for the life of the resolver. metadataFor reads the
 * concurrent map without a lock and only takes the lock on a miss, so each name is resolved at
 * most once. resolve applies this to a set of names and drops the missing ones. Reading provider
 * properties is guarded, so a provider that throws counts as missing.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.mediator.CloudXMediatorMetadataProvider
import java.util.concurrent.ConcurrentHashMap

/**
 * The loader is a parameter so it can be replaced. The default reflects via MediatorObjectLoader.
 */
internal class MediatorMetadataResolver(
    private val loadObject: (String, CloudXLogger) -> Any? = MediatorObjectLoader::load,
) {
    private val logger = CXLogger.forComponent("MediatorMetadataResolver")
    /**
     * Missing is cached as well, so an absent or broken mediator is never looked up again by this
     * resolver.
     */
    private val cachedMetadata = ConcurrentHashMap<String, CachedMetadata>()

    fun resolve(mediatorNames: Set<String>): List<MediatorMetadata> =
        mediatorNames.mapNotNull(::metadataFor)

    fun metadataFor(mediatorName: String): MediatorMetadata? =
        when (val metadata = cachedMetadata[mediatorName] ?: synchronized(cachedMetadata) {
            cachedMetadata[mediatorName] ?: resolveMetadata(mediatorName).also {
                cachedMetadata[mediatorName] = it
            }
        }) {
            is CachedMetadata.Found -> metadata.metadata
            CachedMetadata.Missing -> null
        }

    private fun resolveMetadata(mediatorName: String): CachedMetadata {
        // Each mediator module ships its metadata provider under a package named after the mediator.
        val className = "io.cloudx.mediator.$mediatorName.MetadataProvider"
        // A class that loads but is not a CloudXMediatorMetadataProvider is treated like an absent
        // one. For example, "foo" is looked up as io.cloudx.mediator.foo.MetadataProvider.
        val provider = loadObject(className, logger) as? CloudXMediatorMetadataProvider
            ?: return CachedMetadata.Missing
        val metadata = readMetadata(mediatorName, provider) ?: return CachedMetadata.Missing
        logger.d(
            "Discovered mediator metadata: " +
                "name=${metadata.mediatorName}, " +
                "mediatorVersion=${metadata.mediatorVersion}, " +
                "mediatorSdkVersion=${metadata.mediatorSdkVersion}, " +
                "minimumSdkVersion=${metadata.minimumSdkVersion}, " +
                "minimumSdkVersionCode=${metadata.minimumSdkVersionCode}, " +
                "mediatorApiVersion=${metadata.mediatorApiVersion}",
        )
        return CachedMetadata.Found(metadata)
    }

    /**
     * Provider getters may throw. LinkageError is caught on its own because it is not an
     * Exception. The name comes from the argument, not from the provider.
     */
    private fun readMetadata(
        mediatorName: String,
        provider: CloudXMediatorMetadataProvider,
    ): MediatorMetadata? =
        try {
            MediatorMetadata(
                mediatorName = mediatorName,
                mediatorVersion = provider.mediatorVersion,
                mediatorSdkVersion = provider.mediatorSdkVersion,
                minimumSdkVersion = provider.minimumSdkVersion,
                minimumSdkVersionCode = provider.minimumSdkVersionCode,
                mediatorApiVersion = provider.mediatorApiVersion,
                extras = provider.extras,
            )
        } catch (error: LinkageError) {
            logger.e("Failed to read $mediatorName mediator metadata", error)
            null
        } catch (error: Exception) {
            logger.e("Failed to read $mediatorName mediator metadata", error)
            null
        }

    private sealed interface CachedMetadata {
        data class Found(val metadata: MediatorMetadata) : CachedMetadata
        data object Missing : CachedMetadata
    }

    companion object {
        /**
         * A shared resolver with the default loader, created on first access.
         */
        val instance: MediatorMetadataResolver by lazy { MediatorMetadataResolver() }
    }
}
