package io.cloudx.adapter.googlewaterfall.prefetch

import android.content.Context

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView

import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.PlacementType

/**
 * Where a placement's ads come from. AdMob and Ad Manager units need their own request and
 * banner view classes; everything else is shared.
 */
internal interface GoogleAdSource {
    /** A fresh ad request for one load. */
    fun request(): AdRequest

    /** An empty banner view of the source's kind; the caller sets unit id and size. */
    fun bannerView(context: Context): BaseAdView
}

/**
 * Stateless singletons. Each request() call builds a new request, so loads never share one.
 */
private object AdMobSource : GoogleAdSource {
    override fun request(): AdRequest = AdRequest.Builder().build()
    override fun bannerView(context: Context): BaseAdView = AdView(context)
}

private object AdManagerSource : GoogleAdSource {
    override fun request(): AdRequest = AdManagerAdRequest.Builder().build()
    override fun bannerView(context: Context): BaseAdView = AdManagerAdView(context)
}

/**
 * No else branch, so adding a PlacementType fails compilation until it is mapped to a source.
 */
internal fun adSource(type: PlacementType): GoogleAdSource = when (type) {
    PlacementType.AdMob -> AdMobSource
    PlacementType.Gam -> AdManagerSource
}

internal fun adSource(cfg: PlacementConfig): GoogleAdSource = adSource(cfg.type)
