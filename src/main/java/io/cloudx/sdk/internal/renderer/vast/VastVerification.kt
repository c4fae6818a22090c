package io.cloudx.sdk.internal.renderer.vast

/** An OMID verification resource from an ad's `<AdVerifications>`. */
data class VastVerification(
    val vendor: String?,
    val jsResourceUrl: String,
    val verificationParameters: String?,
)
