/*
 * Reports this adapter's version data to the CloudX SDK as fixed constants and lists the ad
 * formats it supports in extras.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

internal object MetadataProvider : CloudXAdapterMetadataProvider() {
  private const val ADAPTER_VERSION = "25.4.0.0"
  private const val NETWORK_SDK_VERSION = "25.4.0"
  private const val MINIMUM_SDK_VERSION = "4.5.0"
  /**
   * This matches MINIMUM_SDK_VERSION when each part takes three digits: 4.5.0 gives 4×1,000,000 +
   * 5×1,000 + 0 = 4005000.
   */
  private const val MINIMUM_SDK_VERSION_CODE = 4005000
  private const val ADAPTER_API_VERSION = 1

  override val adapterVersion: String = ADAPTER_VERSION
  override val networkSdkVersion: String = NETWORK_SDK_VERSION
  override val minimumSdkVersion: String = MINIMUM_SDK_VERSION
  override val minimumSdkVersionCode: Int = MINIMUM_SDK_VERSION_CODE
  override val adapterApiVersion: Int = ADAPTER_API_VERSION
  /**
   * This is a getter, so each read builds a new Bundle, and a caller that changes one read's
   * result does not affect later reads.
   */
  override val extras: Bundle get() {
    val extras = Bundle()
    extras.putStringArrayList(
      "supportedAdFormats",
      CloudXAdapterAdFormat.names(
        CloudXAdapterAdFormat.BANNER,
        CloudXAdapterAdFormat.MREC,
        CloudXAdapterAdFormat.INTERSTITIAL,
        CloudXAdapterAdFormat.REWARDED,
        CloudXAdapterAdFormat.NATIVE,
        CloudXAdapterAdFormat.APP_OPEN
      )
    )
    return extras
  }
}
