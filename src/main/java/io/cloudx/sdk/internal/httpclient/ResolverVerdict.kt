package io.cloudx.sdk.internal.httpclient

/**
 * Classification of the resolver's most recent probe.
 */
enum class ResolverVerdict {
    /** Resolver looks healthy. */
    HEALTHY,

    /** Resolver results look disjoint. */
    SUSPECT_DISJOINT,

    /** Resolver responded slowly. */
    SUSPECT_SLOW,

    /** Resolver probe failed. */
    SUSPECT_FAILED,

    /** No verdict available yet. */
    UNKNOWN,
}
