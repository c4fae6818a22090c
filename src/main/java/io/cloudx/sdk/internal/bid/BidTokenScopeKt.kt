@file:JvmName("BidTokenScopeKt")

package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.AdNetwork

/**
 * Network-specific token scopes: Pangle and TaurusX are placement-scoped; Mintegral, Unity Ads
 * and the Google waterfall are format-scoped; every other network is session-scoped.
 */
internal fun AdNetwork.bidTokenScope(): BidTokenScope = when (this) {
    // Placement-scoped tokens must be collected per ad unit, so refills for these networks are
    // keyed by adUnitId too.
    AdNetwork.Pangle, AdNetwork.TaurusX -> BidTokenScope.PLACEMENT
    // One token per format serves every ad unit of that format.
    AdNetwork.Mintegral, AdNetwork.UnityAds, AdNetwork.GoogleWaterfall -> BidTokenScope.FORMAT
    else -> BidTokenScope.SESSION
}
