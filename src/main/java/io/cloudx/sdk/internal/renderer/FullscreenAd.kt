package io.cloudx.sdk.internal.renderer

/**
 * A fullscreen renderer engine (MRAID or VAST): loads a creative, presents it and reports
 * its lifecycle to [listener].
 */
internal interface FullscreenAd {
    val listener: Listener?

    fun load()

    /**
     * The outcome of show arrives through the listener, as onShow or onShowError, not as a return
     * value.
     */
    fun show()

    fun destroy()

    /**
     * Lifecycle callbacks of a [FullscreenAd]. After onShow, exactly one of onHide and onShowError
     * ends the presentation; onComplete comes before onHide when the ad played to its end.
     */
    interface Listener {
        fun onLoad()
        fun onLoadError()
        fun onShow()
        fun onShowError()
        fun onImpression()
        fun onClick()
        fun onHide()
        fun onComplete()
    }
}
