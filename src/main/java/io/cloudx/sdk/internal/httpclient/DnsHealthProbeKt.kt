@file:JvmName("DnsHealthProbeKt")

package io.cloudx.sdk.internal.httpclient

/** True for SUSPECT_DISJOINT and SUSPECT_SLOW verdicts. */
val ResolverVerdict.warrantsHedge: Boolean
    get() = this == ResolverVerdict.SUSPECT_DISJOINT || this == ResolverVerdict.SUSPECT_SLOW

/** True for any of the SUSPECT_* verdicts. */
val ResolverVerdict.isSuspect: Boolean
    get() = this == ResolverVerdict.SUSPECT_DISJOINT ||
        this == ResolverVerdict.SUSPECT_SLOW ||
        this == ResolverVerdict.SUSPECT_FAILED
