/*
 * Holds one impression's non-bid status code; the impression id may be null.
 */
package io.cloudx.sdk.internal.bid

data class NonBid(
    val impId: String?,
    val statusCode: Int
)
