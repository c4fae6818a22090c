package io.cloudx.adapter.meta

import android.annotation.SuppressLint
import android.os.Bundle
import com.facebook.ads.AdSettings
import com.facebook.ads.BidderTokenProvider
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement

/**
 * Pulls Meta Audience Network's bidder token and, when set, the test-ad-type prefix
 * the publisher configured via `AdSettings.setTestAdType(...)`, and passes both as
 * bid-request extras (`bidder_token`, `test_ad_type_prefix`).
 */
internal object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

  /**
   * Fetching the bidder token can block, so the host runs this off the main thread.
   */
  override val extrasThreadRequirement = CloudXAdapterThreadRequirement.BACKGROUND

  @SuppressLint("MissingPermission")
  override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
    val logger = params.logger
    val context = params.context

    logger.d("Requesting Meta bidder token")

    // A null token ends the request with an error instead of sending extras without a token.
    val bidderTokenString = BidderTokenProvider.getBidderToken(context)

    if (bidderTokenString != null) {
      val extras = Bundle()
      extras.putString("bidder_token", bidderTokenString)

      // The prefix is optional: when it resolves to null, the extras carry only the bidder token.
      resolveTestAdTypePrefix()?.let { prefix ->
        extras.putString("test_ad_type_prefix", prefix)
        logger.d("Including test_ad_type_prefix: $prefix")
      }

      logger.d("Bidder token collected successfully")
      params.listener.onExtrasProvided(extras)
    } else {
      logger.w("Meta bidder token is null")
      // Each call ends in exactly one listener callback, either the extras or this failure.
      params.listener.onExtrasProvisionFailed(
        CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Meta bidder token is null")
      )
    }
  }

  /**
   * Reads Meta AudienceNetwork SDK's current `setTestAdType(...)` state at bid-request time.
   * Returns null when no test-ad-type is configured or when the SDK call throws, so bidding
   * is never blocked on this read.
   */
  private fun resolveTestAdTypePrefix(): String? =
    try {
      // Any exception from the Meta SDK is swallowed here so a test-ad-type read never fails the
      // bid.
      AdSettings.getTestAdType()?.let { testAdTypeToPrefix(it) }
    } catch (e: Exception) {
      null
    }

  /**
   * Maps a `TestAdType` enum to the matching prefix string, or null for `DEFAULT`
   * or a blank ad type string.
   */
  private fun testAdTypeToPrefix(type: AdSettings.TestAdType): String? =
    if (type == AdSettings.TestAdType.DEFAULT) null else type.adTypeString.takeIf { !it.isNullOrBlank() }
}
