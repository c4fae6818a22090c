package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import kotlinx.coroutines.flow.SharedFlow

internal interface AdViewWrapper : TransferableFillWrapper {
    val event: SharedFlow<AdViewWrapperEvent>
    /**
     * Paired with the listener below, which receives true or false as refresh suspension changes;
     * null clears it.
     */
    val suspendsRefreshWhileDisplayed: Boolean
    fun setRefreshSuspensionListener(listener: ((Boolean) -> Unit)?)
    /**
     * Moves the wrapper to another container; the view is added to it on the next attach.
     */
    fun rebindAdViewContainer(adViewContainer: CXAdViewContainer)
    fun attachToAdViewContainer()
}
