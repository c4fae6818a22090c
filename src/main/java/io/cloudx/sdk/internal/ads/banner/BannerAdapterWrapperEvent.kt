/*
 * Events a banner adapter can emit: load, show and hide, impression, click, expand and collapse,
 * and errors.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXError

sealed class BannerAdapterWrapperEvent {
    object Load : BannerAdapterWrapperEvent()
    object Show : BannerAdapterWrapperEvent()
    object Hide : BannerAdapterWrapperEvent()
    /**
     * Error alone carries data; the other events are singleton objects matched by identity.
     */
    data class Error(val error: CloudXError) : BannerAdapterWrapperEvent()
    object Impression : BannerAdapterWrapperEvent()
    object Click : BannerAdapterWrapperEvent()
    object Expanded : BannerAdapterWrapperEvent()
    object Collapsed : BannerAdapterWrapperEvent()
}
