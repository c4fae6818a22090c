package io.cloudx.adapter.unityads

import android.os.Bundle

import com.unity3d.ads.IUnityAdsTokenListener
import com.unity3d.ads.TokenConfiguration
import com.unity3d.ads.UnityAds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider

/**
 * Supplies the Unity Ads bid token for the requested format (Unity tokens are format-scoped),
 * reporting exactly one of onExtrasProvided or onExtrasProvisionFailed per call.
 */
internal object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger

        // Checked before any token request, so this failure is reported synchronously, before
        // provideExtras returns.
        if (!UnityAds.isInitialized()) {
            logger.e("Unity Ads SDK not initialized, cannot get bid token")
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Unity Ads SDK not initialized"
                )
            )
            return
        }

        // Unity tokens are scoped to a format, so a token requested here is for this ad format
        // only.
        val unityAdFormat = params.adFormat.toUnityAdFormat()
        logger.d("Requesting Unity Ads bid token for format ${params.adFormat.name} ($unityAdFormat)")

        // The token arrives through the callback, so provideExtras returns before the listener is
        // told anything.
        UnityAds.getToken(TokenConfiguration(unityAdFormat), object : IUnityAdsTokenListener {
            override fun onUnityAdsTokenReady(token: String?) {
                // A null and an empty token both count as failure, so no blank bid_token is sent.
                if (token.isNullOrEmpty()) {
                    logger.w("Unity Ads bid token is null or empty")
                    params.listener.onExtrasProvisionFailed(
                        CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                            "Unity Ads bid token is null or empty"
                        )
                    )
                } else {
                    logger.d("Bid token collected successfully")
                    params.listener.onExtrasProvided(Bundle().apply {
                        // Only a non-empty token reaches the bundle, and it is the bundle's only
                        // entry.
                        putString("bid_token", token)
                    })
                }
            }
        })
    }
}
