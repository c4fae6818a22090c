package io.cloudx.sdk.internal.renderer.vast

/**
 * One `<Ad>` of a VAST document (an `<InLine>`, or a `<Wrapper>`'s own data), with its linear
 * creative, companions and OMID verifications. URLs are templates: macros are not yet substituted.
 */
internal data class VastAd(
    val impressionUrls: List<String>,
    val errorUrls: List<String>,
    val viewableImpressionUrls: List<String>,
    val linear: VastLinear,
    val companions: List<VastCompanion>,
    val verifications: List<VastVerification>,
)
