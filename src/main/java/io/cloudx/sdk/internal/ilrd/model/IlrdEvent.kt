/*
 * Pairs a provider event with account, session, OS and SDK identity, plus optional auction and
 * ad-unit ids.
 */
package io.cloudx.sdk.internal.ilrd.model

internal data class IlrdEvent(
    val accountId: String,
    val sessionId: String,
    val os: String,
    val sdkVersion: String,
    val cxAuctionId: String?,
    val cxAdUnitId: String?,
    val providerEvent: IlrdProviderEvent,
)
