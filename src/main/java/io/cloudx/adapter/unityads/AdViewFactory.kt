package io.cloudx.adapter.unityads

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

/**
 * Builds a Unity Ads banner adapter for banner and MREC sizes; the SDK version goes into the
 * mediation info sent with each load.
 */
internal object AdViewFactory : CloudXAdViewAdapterFactory() {

    /**
     * One adapter class serves both banner and MREC; adViewSize is the only argument that tells
     * them apart.
     */
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter =
        UnityAdsAdViewAdapter(
            serverExtras = params.serverExtras,
            adm = params.adm,
            adViewSize = params.adViewSize,
            listener = params.listener,
            logger = params.logger,
            sdkVersion = params.sdkVersion
        )
}
