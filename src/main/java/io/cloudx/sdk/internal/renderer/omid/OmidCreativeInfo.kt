/*
 * Holds an optional bid id and content URL for an OMID creative.
 */
package io.cloudx.sdk.internal.renderer.omid

internal data class OmidCreativeInfo(val bidId: String?, val contentUrl: String?)
