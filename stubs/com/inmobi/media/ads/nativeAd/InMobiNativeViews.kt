// Plain stand-in for the InMobi SDK (not the real SDK), for building and running this project.
package com.inmobi.media.ads.nativeAd

import android.view.View
import android.view.ViewGroup

class InMobiNativeImage(val url: String?)

class InMobiNativeViewData private constructor(val container: ViewGroup, val views: List<View>) {
    class Builder(private val container: ViewGroup) {
        private val views = mutableListOf<View>()

        fun setTitleView(view: View) = apply { views += view }
        fun setDescriptionView(view: View) = apply { views += view }
        fun setIconView(view: View) = apply { views += view }
        fun setCTAView(view: View) = apply { views += view }
        fun setRatingView(view: View) = apply { views += view }
        fun setAdvertiserView(view: View) = apply { views += view }
        fun setExtraViews(extra: List<View>) = apply { views += extra }
        fun build() = InMobiNativeViewData(container, views.toList())
    }
}
