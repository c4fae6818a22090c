// Plain stand-in for the Bigo Ads SDK (not the real SDK), for building and running this project.
package sg.bigo.ads.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import sg.bigo.ads.BigoAdSdk

private val mainHandler = Handler(Looper.getMainLooper())

class AdConfig private constructor(val appId: String?, val isDebug: Boolean) {
    class Builder {
        private var appId: String? = null
        private var debug = false

        fun setAppId(appId: String?) = apply { this.appId = appId }
        fun setDebug(debug: Boolean) = apply { this.debug = debug }
        fun build() = AdConfig(appId, debug)
    }
}

class AdError(val code: Int, val message: String?) {
    companion object {
        const val ERROR_CODE_UNINITIALIZED = 1000
        const val ERROR_CODE_INVALID_REQUEST = 1001
        const val ERROR_CODE_AD_DISABLE = 1004
        const val ERROR_CODE_EMPTY_PAYLOAD = 1018
        const val ERROR_CODE_SLOT_EMPTY = 1019
        const val ERROR_CODE_AD_EXPIRED = 2000
    }
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

interface AdLoadListener<T> {
    fun onAdLoaded(ad: T)
    fun onError(error: AdError)
}

interface AdInteractionListener {
    fun onAdError(error: AdError)
    fun onAdImpression()
    fun onAdClicked()
    fun onAdOpened()
    fun onAdClosed()
}

interface RewardAdInteractionListener : AdInteractionListener {
    fun onAdRewarded()
}

/** Base of the requests: the slot id and the bid payload. */
open class AdRequest internal constructor(val slotId: String?, val bid: String?)

class InterstitialAdRequest private constructor(slotId: String?, bid: String?) : AdRequest(slotId, bid) {
    class Builder {
        private var slotId: String? = null
        private var bid: String? = null

        fun withSlotId(slotId: String?) = apply { this.slotId = slotId }
        fun withBid(bid: String?) = apply { this.bid = bid }
        fun build() = InterstitialAdRequest(slotId, bid)
    }
}

class RewardVideoAdRequest private constructor(slotId: String?, bid: String?) : AdRequest(slotId, bid) {
    class Builder {
        private var slotId: String? = null
        private var bid: String? = null

        fun withSlotId(slotId: String?) = apply { this.slotId = slotId }
        fun withBid(bid: String?) = apply { this.bid = bid }
        fun build() = RewardVideoAdRequest(slotId, bid)
    }
}

class InterstitialAd internal constructor(slotId: String) : BigoFullscreenAd(slotId) {
    fun setAdInteractionListener(listener: AdInteractionListener?) {
        interactionListener = listener
    }
}

class RewardVideoAd internal constructor(slotId: String) : BigoFullscreenAd(slotId) {
    fun setAdInteractionListener(listener: RewardAdInteractionListener?) {
        interactionListener = listener
    }
}

/** Refuses a load before init, with a blank slot id or without a bid; otherwise delivers the ad later on the main looper. */
private fun <T> bigoLoad(request: AdRequest, listener: AdLoadListener<T>?, create: (String) -> T) {
    mainHandler.post {
        val slotId = request.slotId
        when {
            !BigoAdSdk.isInitialized() || BigoAdSdk.appContext == null -> listener?.onError(AdError(AdError.ERROR_CODE_UNINITIALIZED, "SDK not initialized"))
            slotId.isNullOrBlank() -> listener?.onError(AdError(AdError.ERROR_CODE_SLOT_EMPTY, "slot id is blank"))
            // Any non-blank bid loads here without being read or sent anywhere, while the real
            // Bigo SDK parses the payload and reports an error when it holds no usable ad.
            request.bid.isNullOrBlank() -> listener?.onError(AdError(AdError.ERROR_CODE_EMPTY_PAYLOAD, "bid payload is empty"))
            else -> listener?.onAdLoaded(create(slotId))
        }
    }
}

class InterstitialAdLoader private constructor(private val listener: AdLoadListener<InterstitialAd>?, val ext: String?) {
    class Builder {
        private var listener: AdLoadListener<InterstitialAd>? = null
        private var ext: String? = null

        fun withAdLoadListener(listener: AdLoadListener<InterstitialAd>?) = apply { this.listener = listener }
        fun withExt(ext: String?) = apply { this.ext = ext }
        fun build() = InterstitialAdLoader(listener, ext)
    }

    fun loadAd(request: InterstitialAdRequest) = bigoLoad(request, listener, ::InterstitialAd)
}

class RewardVideoAdLoader private constructor(private val listener: AdLoadListener<RewardVideoAd>?, val ext: String?) {
    class Builder {
        private var listener: AdLoadListener<RewardVideoAd>? = null
        private var ext: String? = null

        fun withAdLoadListener(listener: AdLoadListener<RewardVideoAd>?) = apply { this.listener = listener }
        fun withExt(ext: String?) = apply { this.ext = ext }
        fun build() = RewardVideoAdLoader(listener, ext)
    }

    fun loadAd(request: RewardVideoAdRequest) = bigoLoad(request, listener, ::RewardVideoAd)
}

class BannerAdRequest private constructor(slotId: String?, bid: String?, val adSizes: List<AdSize>) : AdRequest(slotId, bid) {
    class Builder {
        private var slotId: String? = null
        private var bid: String? = null
        private var adSizes: List<AdSize> = emptyList()

        fun withSlotId(slotId: String?) = apply { this.slotId = slotId }
        fun withBid(bid: String?) = apply { this.bid = bid }
        /**
         * The sizes are stored but never read, so the banner view is not sized to them, unlike in
         * the real SDK.
         */
        fun withAdSizes(vararg sizes: AdSize) = apply { adSizes = sizes.toList() }
        fun build() = BannerAdRequest(slotId, bid, adSizes)
    }
}

/** A banner: its view reports opened and the impression once attached to a window, clicks as clicks. */
class BannerAd internal constructor(context: Context, val slotId: String) {
    /** The served creative's id; the stand-in serves none of its own. */
    val creativeId: String? = null

    private var interactionListener: AdInteractionListener? = null
    private var impressionSent = false
    private var destroyed = false

    /**
     * An empty FrameLayout with no creative, whereas the real SDK's banner view renders the served
     * ad.
     */
    private val view: View = FrameLayout(context).apply {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (!impressionSent && !destroyed) {
                    impressionSent = true
                    interactionListener?.onAdOpened()
                    interactionListener?.onAdImpression()
                }
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
        // A click here only calls the listener, while the real SDK also opens the ad's landing
        // page.
        setOnClickListener { if (!destroyed) interactionListener?.onAdClicked() }
    }

    fun adView(): View = view

    fun setAdInteractionListener(listener: AdInteractionListener?) {
        interactionListener = listener
    }

    fun destroy() {
        destroyed = true
        interactionListener = null
    }
}

class BannerAdLoader private constructor(private val listener: AdLoadListener<BannerAd>?, val ext: String?) {
    class Builder {
        private var listener: AdLoadListener<BannerAd>? = null
        private var ext: String? = null

        fun withAdLoadListener(listener: AdLoadListener<BannerAd>?) = apply { this.listener = listener }
        fun withExt(ext: String?) = apply { this.ext = ext }
        fun build() = BannerAdLoader(listener, ext)
    }

    fun loadAd(request: BannerAdRequest) {
        val context = BigoAdSdk.appContext
        bigoLoad(request, listener) { slotId -> BannerAd(context!!, slotId) }
    }
}
