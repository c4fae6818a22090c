/*
 * Callbacks for adding a banner view to a container and removing it.
 */
package io.cloudx.sdk.internal.ads.banner

import android.view.View

internal interface CXAdViewContainer {
    fun onAdd(bannerView: View)
    fun onRemove(bannerView: View)
}
