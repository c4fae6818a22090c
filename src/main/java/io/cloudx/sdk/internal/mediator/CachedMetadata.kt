/*
 * A cache lookup result: either no entry, or the found MediatorMetadata.
 */
package io.cloudx.sdk.internal.mediator

internal sealed interface CachedMetadata {
    data object Missing : CachedMetadata
    data class Found(val metadata: MediatorMetadata) : CachedMetadata
}
