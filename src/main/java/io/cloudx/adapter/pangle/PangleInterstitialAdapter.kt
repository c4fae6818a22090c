/*
 * Adapts Pangle interstitial ads to the CloudX interstitial adapter contract. load reads the
 * placement ID from serverExtras, passes mediation user data to PAGConfig, and asks Pangle for an
 * ad built from the bid's adm. The load listener keeps a returned ad in interstitialAd and reports
 * the result to the CloudX listener. show attaches a fresh interaction listener to that stored ad
 * and displays it, forwarding show, click and dismiss events. destroy raises isDestroyed and drops
 * the ad and the listener, so later SDK callbacks either return early or reach a null listener.
 */
package io.cloudx.adapter.pangle

import android.os.Bundle

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * Pangle Interstitial Ad Adapter
 *
 * Loads the ad for the Pangle placement using the adm from the bid response.
 *
 * STATE MANAGEMENT & LIFECYCLE:
 * - Load path: adLoadListener -> onAdLoaded, onError
 * - Show path: adInteractionListener -> onAdShowed, onAdClicked, onAdDismissed
 */
internal class PangleInterstitialAdapter(
  private val adUnitId: String,
  private val serverExtras: Bundle,
  private val adm: String,
  @Volatile private var listener: CloudXInterstitialAdapterListener?,
  private val logger: CloudXLogger
) : CloudXInterstitialAdapter() {

  /**
   * Written by the load callback and read by show and isAdReady, which run on different threads,
   * hence volatile; only destroy sets it back to null.
   */
  @Volatile
  private var interstitialAd: PAGInterstitialAd? = null

  /**
   * Once true, a late onAdLoaded returns without storing the ad.
   */
  @Volatile
  private var isDestroyed = false

  override val loadThreadRequirement: CloudXAdapterThreadRequirement =
    CloudXAdapterThreadRequirement.BACKGROUND

  override val showThreadRequirement: CloudXAdapterThreadRequirement =
    CloudXAdapterThreadRequirement.MAIN

  override fun load(params: CloudXAdapterLoadParams) {
    val placementId = getPanglePlacementId(serverExtras)

    // A null or empty ID fails at once with ADAPTER_INVALID_SERVER_EXTRAS; no Pangle request is
    // made and interstitialAd stays null.
    if (placementId.isNullOrEmpty()) {
      val error = "Pangle placement ID is null or empty for ad unit: $adUnitId"
      logger.e(error)
      listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(error))
      return
    }

    logger.d("Loading interstitial ad for Pangle placement: $placementId (adUnit: $adUnitId)")

    // Pass mediation user data to Pangle
    PAGConfig.setUserData(pangleMediationUserData())

    // Create interstitial ad load request
    val request = PAGInterstitialRequest().apply {
      setAdString(adm)  // Set adm from bid response
    }

    // Load interstitial ad using Pangle SDK
    PAGInterstitialAd.loadAd(placementId, request, createLoadListener(placementId))
  }

  override fun show(params: CloudXAdapterShowParams) {
    val placementId = getPanglePlacementId(serverExtras)
    logger.d("Attempting to show interstitial ad for Pangle placement: $placementId")

    // Read once into a local, so a concurrent destroy cannot null the field between the check and
    // the show call.
    val ad = interstitialAd

    // Showing before a load succeeds, or after destroy, reports ADAPTER_AD_NOT_READY instead of
    // throwing.
    if (ad == null) {
      logger.w("Interstitial ad not ready to show for Pangle placement: $placementId")
      listener?.onAdError(
        CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
          "Interstitial ad is not loaded or ready to play"
        )
      )
      return
    }

    // Set up interaction listener
    ad.setAdInteractionListener(createInteractionListener(placementId))

    // Show the interstitial ad
    logger.d("Showing interstitial ad for Pangle placement: $placementId")
    ad.show(params.activity)
  }

  /**
   * True only while a loaded ad is held; Pangle is not asked whether that ad is still valid.
   */
  override fun isAdReady(): Boolean {
    return interstitialAd != null
  }

  /**
   * The flag goes up first so an in-flight onAdLoaded bails out, then Pangle's interaction
   * listener is detached and references dropped; afterwards every listener?. call in the callbacks
   * is a no-op.
   */
  override fun destroy() {
    logger.d("Destroying interstitial ad")
    isDestroyed = true
    interstitialAd?.setAdInteractionListener(null)
    interstitialAd = null
    this.listener = null
  }

  private fun createLoadListener(placementId: String) = object : PAGInterstitialAdLoadListener {
    override fun onAdLoaded(ad: PAGInterstitialAd?) {
      if (isDestroyed) {
        return
      }

      // The callback type allows null, which is reported as no fill rather than as a success.
      if (ad == null) {
        logger.e("Interstitial ad loaded but ad object is null for placement: $placementId")
        listener?.onAdError(
          CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError(
            "Pangle returned null interstitial ad"
          )
        )
        return
      }

      logger.d("Interstitial ad loaded for Pangle placement: $placementId")
      // Stored before notifying, so isAdReady and show already see the ad when the listener
      // reacts.
      interstitialAd = ad
      listener?.onAdLoaded()
    }

    // After destroy the listener is null, so a load error is dropped; the Pangle code and message
    // are mapped by toPangleCloudXError.
    override fun onError(code: Int, message: String?) {
      logger.e("Interstitial ad failed to load for Pangle placement $placementId: code=$code, message=$message")
      listener?.onAdError(toPangleCloudXError(code, message))
    }
  }

  /**
   * placementId is nullable because show passes the raw lookup result without load's empty check;
   * it is used only in log text.
   */
  private fun createInteractionListener(placementId: String?) =
    object : PAGInterstitialAdInteractionListener {

      // Pangle's single show event becomes two CloudX events, displayed then impression.
      override fun onAdShowed() {
        logger.d("Interstitial ad showed for Pangle placement: $placementId")
        listener?.onAdDisplayed()
        listener?.onAdImpression()  // Track impression
      }

      override fun onAdDismissed() {
        logger.d("Interstitial ad hidden for Pangle placement: $placementId")
        listener?.onAdHidden()
      }

      override fun onAdClicked() {
        logger.d("Interstitial ad clicked for Pangle placement: $placementId")
        listener?.onAdClicked()
      }
    }
}
