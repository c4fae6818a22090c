package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.nativead.NativeAd

/**
 * A prefetched Google native ad. Its load-time listener relays impression and click through
 * [onImpression] and [onClick], which the adapter that serves the ad sets.
 */
class GwNativeAd(val ad: NativeAd) {
    @Volatile
    var onImpression: (() -> Unit)? = null

    @Volatile
    var onClick: (() -> Unit)? = null
}
