/*
 * A banner adapter that also publishes its lifecycle events through a SharedFlow.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.CXAdapterWrapper
import kotlinx.coroutines.flow.SharedFlow

internal interface BannerAdapterWrapper : CXAdapterWrapper {
    val event: SharedFlow<BannerAdapterWrapperEvent>
}
