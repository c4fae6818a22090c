// Plain stand-in for Meta Audience Network (not the real SDK), for building and running this project.
package com.facebook.ads

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import org.json.JSONObject

private val mainHandler = Handler(Looper.getMainLooper())

interface Ad {
    val placementId: String
    // In this stub it becomes true only after destroy, whereas Audience Network also reports an ad
    // invalidated once it expires.
    val isAdInvalidated: Boolean
    fun destroy()
}

class AdError(val errorCode: Int, val errorMessage: String?) {
    companion object {
        const val NETWORK_ERROR_CODE = 1000
        const val NO_FILL_ERROR_CODE = 1001
        const val LOAD_TOO_FREQUENTLY_ERROR_CODE = 1002
        const val SERVER_ERROR_CODE = 2000
        const val INTERNAL_ERROR_CODE = 2001
    }
}

object AdSettings {
    enum class TestAdType(val adTypeString: String?) {
        DEFAULT("DEFAULT"),
        IMG_16_9_LINK("IMG_16_9_LINK"),
        VIDEO_HD_16_9_46S_LINK("VID_HD_16_9_46S_LINK"),
    }

    @Volatile
    private var testMode = false

    @Volatile
    private var testAdType: TestAdType? = null

    @JvmStatic
    fun setTestMode(enabled: Boolean) {
        testMode = enabled
        testAdType = if (enabled) TestAdType.DEFAULT else null
    }

    /**
     * The flag is ignored in this stub, unlike Audience Network, which records it.
     */
    @JvmStatic
    fun setDebugBuild(enabled: Boolean) {
    }

    @JvmStatic
    fun getTestAdType(): TestAdType? = testAdType
}

/**
 * This stub's token is readable JSON built on the device, unlike Audience Network's opaque bidder
 * token.
 */
object BidderTokenProvider {
    /** The token is built from the app's package and the test mode. */
    @JvmStatic
    fun getBidderToken(context: Context): String? =
        JSONObject()
            .put("package", context.packageName)
            .put("test_ad_type", AdSettings.getTestAdType()?.adTypeString)
            .toString()
}

interface NativeAdListener {
    fun onError(ad: Ad, adError: AdError?)
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onLoggingImpression(ad: Ad)
    fun onMediaDownloaded(ad: Ad)
}

interface MediaViewListener {
    fun onPlay(mediaView: MediaView)
    fun onPause(mediaView: MediaView)
    fun onComplete(mediaView: MediaView)
    fun onVolumeChange(mediaView: MediaView, volume: Float)
    fun onEnterFullscreen(mediaView: MediaView)
    fun onExitFullscreen(mediaView: MediaView)
    fun onFullscreenBackground(mediaView: MediaView)
    fun onFullscreenForeground(mediaView: MediaView)
}

class MediaView(context: Context) : FrameLayout(context) {
    private var listener: MediaViewListener? = null

    /** The stand-in renders no video. */
    val isVideoContent: Boolean get() = false
    val videoDuration: Int get() = 0

    /**
     * The listener is stored but never called, since nothing plays; Audience Network reports play,
     * pause, completion and fullscreen changes through it.
     */
    fun setListener(listener: MediaViewListener?) {
        this.listener = listener
    }
}

class AdOptionsView(context: Context, val nativeAd: NativeAdBase, layout: View?) : FrameLayout(context) {
    fun interface OnAdClosedListener {
        fun onAdClosed()
    }

    private var closedListener: OnAdClosedListener? = null

    /**
     * The listener is stored but never invoked, because this stub's view draws no AdChoices
     * control that a user could close.
     */
    fun setOnAdClosedListener(listener: OnAdClosedListener?) {
        closedListener = listener
    }
}

/**
 * Base of the native ads. The assets come from the bid markup when it is a JSON object with the
 * members' names; otherwise they stay empty.
 */
abstract class NativeAdBase(protected val context: Context, override val placementId: String) : Ad {
    enum class MediaCacheFlag { NONE, ALL }

    class NativeLoadAdConfig internal constructor(
        val listener: NativeAdListener?,
        val bid: String?,
        val mediaCacheFlag: MediaCacheFlag,
    )

    inner class NativeAdLoadConfigBuilder internal constructor() {
        private var listener: NativeAdListener? = null
        private var bid: String? = null
        private var cacheFlag = MediaCacheFlag.NONE

        fun withAdListener(listener: NativeAdListener) = apply { this.listener = listener }
        fun withMediaCacheFlag(flag: MediaCacheFlag) = apply { cacheFlag = flag }
        /**
         * The size is ignored, so preloadedIconViewDrawable stays null, unlike Audience Network,
         * which preloads the icon.
         */
        fun withPreloadedIconView(width: Int, height: Int) = apply { }
        fun withBid(bid: String?) = apply { this.bid = bid }
        fun build() = NativeLoadAdConfig(listener, bid, cacheFlag)
    }

    private var assets: JSONObject? = null
    private var destroyed = false
    private var registeredViews: List<View> = emptyList()

    val adHeadline: String? get() = asset("adHeadline")
    val advertiserName: String? get() = asset("advertiserName")
    val adBodyText: String? get() = asset("adBodyText")
    val adCallToAction: String? get() = asset("adCallToAction")
    val aspectRatio: Float get() = assets?.optDouble("aspectRatio", 0.0)?.toFloat() ?: 0f
    val preloadedIconViewDrawable: Drawable? get() = null
    override val isAdInvalidated: Boolean get() = destroyed

    private fun asset(name: String): String? = assets?.optString(name)?.takeIf { it.isNotEmpty() }

    fun buildLoadAdConfig() = NativeAdLoadConfigBuilder()

    fun loadAd(config: NativeLoadAdConfig) {
        val listener = config.listener ?: return
        mainHandler.post {
            if (placementId.isBlank()) {
                listener.onError(this, AdError(AdError.INTERNAL_ERROR_CODE, "placement id is blank"))
                return@post
            }
            assets = config.bid?.let { runCatching { JSONObject(it) }.getOrNull() }
            listener.onAdLoaded(this)
            if (config.mediaCacheFlag == MediaCacheFlag.ALL) listener.onMediaDownloaded(this)
            pendingListener = listener
        }
    }

    private var pendingListener: NativeAdListener? = null

    /** Logs the impression once the container is on screen, and forwards clicks. */
    protected fun register(container: View, clickableViews: List<View>) {
        val listener = pendingListener ?: return
        registeredViews = clickableViews
        clickableViews.forEach { v -> v.setOnClickListener { listener.onAdClicked(this) } }
        if (container.isAttachedToWindow) {
            mainHandler.post { listener.onLoggingImpression(this) }
        } else {
            container.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    v.removeOnAttachStateChangeListener(this)
                    listener.onLoggingImpression(this@NativeAdBase)
                }

                override fun onViewDetachedFromWindow(v: View) {}
            })
        }
    }

    fun unregisterView() {
        registeredViews.forEach { it.setOnClickListener(null) }
        registeredViews = emptyList()
    }

    override fun destroy() {
        unregisterView()
        destroyed = true
        pendingListener = null
    }
}

class NativeAd(context: Context, placementId: String, val options: NativeOptions) : NativeAdBase(context, placementId) {
    class NativeOptions {
        var isDisableFullScreen = false
            private set
        var isUnMuteVolume = false
            private set
        var isHideMediaControls = false
            private set

        fun setDisableFullScreen(value: Boolean) { isDisableFullScreen = value }
        fun setUnMuteVolume(value: Boolean) { isUnMuteVolume = value }
        fun setHideMediaControls(value: Boolean) { isHideMediaControls = value }
    }

    fun registerViewForInteraction(container: View, mediaView: MediaView, iconView: ImageView?, clickableViews: List<View>) =
        register(container, clickableViews)
}

class NativeBannerAd(context: Context, placementId: String) : NativeAdBase(context, placementId) {
    fun registerViewForInteraction(container: View, iconView: ImageView, clickableViews: List<View>) =
        register(container, clickableViews)
}

interface RewardedVideoAdExtendedListener {
    fun onAdLoaded(ad: Ad?)
    fun onError(ad: Ad?, adError: AdError?)
    fun onAdClicked(ad: Ad?)
    fun onLoggingImpression(ad: Ad?)
    fun onRewardedVideoClosed()
    fun onRewardedVideoCompleted()
    fun onRewardedVideoActivityDestroyed()
}

class RewardedVideoAd(private val context: Context, override val placementId: String) : Ad {
    class RewardedVideoLoadAdConfig internal constructor(
        val listener: RewardedVideoAdExtendedListener?,
        val bid: String?,
    )

    class RewardedVideoAdLoadConfigBuilder internal constructor(private val ad: RewardedVideoAd) {
        private var listener: RewardedVideoAdExtendedListener? = null
        private var bid: String? = null

        fun withAdListener(listener: RewardedVideoAdExtendedListener) = apply { this.listener = listener }
        fun withBid(bid: String?) = apply { this.bid = bid }
        fun build() = RewardedVideoLoadAdConfig(listener, bid)
    }

    private var listener: RewardedVideoAdExtendedListener? = null
    private var destroyed = false

    var isAdLoaded: Boolean = false
        private set

    override val isAdInvalidated: Boolean get() = destroyed

    fun buildLoadAdConfig() = RewardedVideoAdLoadConfigBuilder(this)

    /**
     * The bid in the config is never read: any non-blank placement loads, unlike Audience Network,
     * which loads the ad the bid describes.
     */
    fun loadAd(config: RewardedVideoLoadAdConfig) {
        listener = config.listener
        mainHandler.post {
            if (placementId.isBlank()) {
                listener?.onError(this, AdError(AdError.INTERNAL_ERROR_CODE, "placement id is blank"))
            } else {
                isAdLoaded = true
                listener?.onAdLoaded(this)
            }
        }
    }

    /** Reports the impression, the completed video (the reward), then the close. */
    fun show(): Boolean {
        if (!isAdLoaded || destroyed) return false
        isAdLoaded = false
        mainHandler.post {
            listener?.onLoggingImpression(this)
            listener?.onRewardedVideoCompleted()
            listener?.onRewardedVideoClosed()
        }
        return true
    }

    override fun destroy() {
        destroyed = true
        listener = null
    }
}

object AudienceNetworkAds {
    class InitResult(val isSuccess: Boolean, val message: String)

    fun interface InitListener {
        fun onInitialized(result: InitResult)
    }

    class InitSettingsBuilder internal constructor(private val context: Context) {
        private var mediationService: String? = null
        private var listener: InitListener? = null

        fun withMediationService(service: String?) = apply { mediationService = service }
        fun withInitListener(listener: InitListener?) = apply { this.listener = listener }

        /** Init succeeds and reports on the main looper. */
        fun initialize() {
            mainHandler.post { listener?.onInitialized(InitResult(true, "Initialized")) }
        }
    }

    @JvmStatic
    fun buildInitSettings(context: Context) = InitSettingsBuilder(context)
}

interface AdListener {
    fun onError(ad: Ad?, adError: AdError?)
    fun onAdLoaded(ad: Ad?)
    fun onAdClicked(ad: Ad?)
    fun onLoggingImpression(ad: Ad?)
}

interface InterstitialAdListener : AdListener {
    fun onInterstitialDisplayed(ad: Ad?)
    fun onInterstitialDismissed(ad: Ad?)
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER_HEIGHT_50 = AdSize(-1, 50)
        @JvmField val RECTANGLE_HEIGHT_250 = AdSize(-1, 250)
    }
}

/** A banner: loads the bid and logs the impression once attached to a window. */
class AdView(context: Context, override val placementId: String, val adSize: AdSize) : FrameLayout(context), Ad {
    class AdViewLoadConfig internal constructor(val listener: AdListener?, val bid: String?)

    inner class AdViewLoadConfigBuilder internal constructor() {
        private var listener: AdListener? = null
        private var bid: String? = null

        fun withAdListener(listener: AdListener?) = apply { this.listener = listener }
        fun withBid(bid: String?) = apply { this.bid = bid }
        fun build() = AdViewLoadConfig(listener, bid)
    }

    private var listener: AdListener? = null
    private var loaded = false
    private var impressionLogged = false
    private var destroyed = false

    override val isAdInvalidated: Boolean get() = destroyed

    init {
        setOnClickListener { if (loaded) listener?.onAdClicked(this) }
    }

    fun buildLoadAdConfig() = AdViewLoadConfigBuilder()

    /**
     * Nothing is fetched: any non-blank bid makes the banner load, and its contents are never
     * read, unlike Audience Network, which renders the ad the bid carries.
     */
    fun loadAd(config: AdViewLoadConfig) {
        listener = config.listener
        mainHandler.post {
            if (destroyed) return@post
            when {
                placementId.isBlank() ->
                    listener?.onError(this, AdError(AdError.INTERNAL_ERROR_CODE, "placement id is blank"))
                config.bid.isNullOrBlank() ->
                    listener?.onError(this, AdError(AdError.NO_FILL_ERROR_CODE, "bid payload is empty"))
                else -> {
                    loaded = true
                    listener?.onAdLoaded(this)
                    if (isAttachedToWindow) logImpression()
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded) logImpression()
    }

    private fun logImpression() {
        if (!impressionLogged) {
            impressionLogged = true
            listener?.onLoggingImpression(this)
        }
    }

    override fun destroy() {
        destroyed = true
        loaded = false
        listener = null
    }
}

/** An interstitial: show reports displayed, the impression, then dismissed. */
class InterstitialAd(private val context: Context, override val placementId: String) : Ad {
    class InterstitialLoadAdConfig internal constructor(val listener: InterstitialAdListener?, val bid: String?)

    inner class InterstitialAdLoadConfigBuilder internal constructor() {
        private var listener: InterstitialAdListener? = null
        private var bid: String? = null

        fun withAdListener(listener: InterstitialAdListener?) = apply { this.listener = listener }
        fun withBid(bid: String?) = apply { this.bid = bid }
        fun build() = InterstitialLoadAdConfig(listener, bid)
    }

    private var listener: InterstitialAdListener? = null
    private var destroyed = false

    var isAdLoaded: Boolean = false
        private set

    override val isAdInvalidated: Boolean get() = destroyed

    fun buildLoadAdConfig() = InterstitialAdLoadConfigBuilder()

    fun loadAd(config: InterstitialLoadAdConfig) {
        listener = config.listener
        mainHandler.post {
            when {
                destroyed -> Unit
                placementId.isBlank() ->
                    listener?.onError(this, AdError(AdError.INTERNAL_ERROR_CODE, "placement id is blank"))
                config.bid.isNullOrBlank() ->
                    listener?.onError(this, AdError(AdError.NO_FILL_ERROR_CODE, "bid payload is empty"))
                else -> {
                    isAdLoaded = true
                    listener?.onAdLoaded(this)
                }
            }
        }
    }

    /**
     * No activity is opened; the stub only posts the callbacks, where Audience Network launches a
     * full-screen activity to show the ad.
     */
    fun show(): Boolean {
        if (!isAdLoaded || destroyed) return false
        isAdLoaded = false
        mainHandler.post {
            listener?.onInterstitialDisplayed(this)
            listener?.onLoggingImpression(this)
            listener?.onInterstitialDismissed(this)
        }
        return true
    }

    override fun destroy() {
        destroyed = true
        listener = null
    }
}
