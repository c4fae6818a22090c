package io.cloudx.adapter.meta

import com.facebook.ads.AdSettings

private fun getMediationServiceIdentifier() = "CLOUDX_6.22.0.0:6.22.0"

private var isInitialized = false

private fun enableMetaAudienceNetworkTestMode(enable: Boolean) {
  // Test mode and debug build are always switched together from the same flag.
  AdSettings.setTestMode(enable)
  AdSettings.setDebugBuild(enable)
}
