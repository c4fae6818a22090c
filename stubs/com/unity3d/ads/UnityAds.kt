// Plain stand-in for the Unity Ads SDK (not the real SDK), for building and running this project.
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.unity3d.ads.metadata.MetaData
import org.json.JSONObject

private val mainHandler = Handler(Looper.getMainLooper())

/** The SDK: init succeeds for a non-blank game id and calls back on the main looper. */
object UnityAds {
    enum class UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT, AD_BLOCKER_DETECTED }

    @Volatile
    internal var initialized = false

    @Volatile
    internal var appContext: Context? = null

    @Volatile
    private var gameId: String? = null

    @Volatile
    private var testMode = false

    // This stub checks only that the game id is not blank and contacts no server, then reports
    // success on the next main-looper turn; the real SDK also contacts its servers and can fail
    // for other reasons.
    @JvmStatic
    fun initialize(context: Context, gameId: String, testMode: Boolean, listener: IUnityAdsInitializationListener?) {
        mainHandler.post {
            if (gameId.isBlank()) {
                listener?.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "game id is blank")
                return@post
            }
            appContext = context.applicationContext
            this.gameId = gameId
            this.testMode = testMode
            initialized = true
            listener?.onInitializationComplete()
        }
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    // This is a fixed string here; the real SDK reports the version of the library that is built
    // in.
    @JvmStatic
    fun getVersion(): String = "4.20.1"

    /** The token is built from the game id, the format, the test mode and the committed MetaData. */
    @JvmStatic
    fun getToken(config: TokenConfiguration, listener: IUnityAdsTokenListener) {
        // The token here is readable JSON built by the stub itself, whereas the real SDK hands
        // back an opaque token of its own making.
        mainHandler.post {
            val id = gameId
            listener.onUnityAdsTokenReady(
                if (!initialized || id == null) null
                else JSONObject()
                    .put("game_id", id)
                    .put("ad_format", config.adFormat.name)
                    .put("test_mode", testMode)
                    .put("metadata", JSONObject(MetaData.snapshot().mapValues { it.value?.toString() }))
                    .toString()
            )
        }
    }
}

enum class AdFormat { BANNER, INTERSTITIAL, REWARDED, UNSPECIFIED }

enum class ShowFinishState { COMPLETED, SKIPPED }

class UnityAdsError(val code: Int, val message: String) {
    companion object {
        const val NOT_INITIALIZED = 52101
        const val INVALID_ARGUMENT = 52102
        const val AD_NOT_READY = 52201
    }
}

class MediationInfo(val mediationName: String?, val mediationVersion: String?, val adapterVersion: String?)

class BannerSize(val width: Int, val height: Int)

class LoadConfiguration private constructor(
    val placementId: String,
    val adMarkup: String?,
    val mediationInfo: MediationInfo?,
) {
    class Builder(private val placementId: String) {
        private var adMarkup: String? = null
        private var mediationInfo: MediationInfo? = null

        fun withAdMarkup(adMarkup: String?) = apply { this.adMarkup = adMarkup }
        fun withMediationInfo(info: MediationInfo?) = apply { mediationInfo = info }
        fun build() = LoadConfiguration(placementId, adMarkup, mediationInfo)
    }
}

class BannerConfiguration private constructor(
    val placementId: String,
    val size: BannerSize,
    val displayListener: BannerShowListener,
    val adMarkup: String?,
    val mediationInfo: MediationInfo?,
) {
    class Builder(
        private val placementId: String,
        private val size: BannerSize,
        private val displayListener: BannerShowListener,
    ) {
        private var adMarkup: String? = null
        private var mediationInfo: MediationInfo? = null

        fun withAdMarkup(adMarkup: String?) = apply { this.adMarkup = adMarkup }
        fun withMediationInfo(info: MediationInfo?) = apply { mediationInfo = info }
        fun build() = BannerConfiguration(placementId, size, displayListener, adMarkup, mediationInfo)
    }
}

class ShowConfiguration private constructor() {
    class Builder {
        fun build() = ShowConfiguration()
    }
}

interface LoadListener<T> {
    fun onAdLoaded(ad: T?, error: UnityAdsError?)
}

interface BannerShowListener {
    fun onImpression(bannerAd: BannerAd)
    fun onClicked(bannerAd: BannerAd)
    fun onFailedToShow(bannerAd: BannerAd, error: UnityAdsError)
}

interface InterstitialShowListener {
    fun onStarted(ad: InterstitialAd)
    fun onClicked(ad: InterstitialAd)
    fun onCompleted(ad: InterstitialAd, state: ShowFinishState)
    fun onFailed(ad: InterstitialAd, error: UnityAdsError)
}

interface RewardedShowListener {
    fun onStarted(ad: RewardedAd)
    fun onClicked(ad: RewardedAd)
    fun onRewarded(ad: RewardedAd)
    fun onCompleted(ad: RewardedAd, state: ShowFinishState)
    fun onFailed(ad: RewardedAd, error: UnityAdsError)
}

/** Refuses a load before init or with a blank placement id; otherwise delivers the ad later on the main looper. */
private fun <T> unityLoad(placementId: String, listener: LoadListener<T>, create: () -> T) {
    mainHandler.post {
        when {
            !UnityAds.isInitialized() ->
                listener.onAdLoaded(null, UnityAdsError(UnityAdsError.NOT_INITIALIZED, "SDK not initialized"))
            placementId.isBlank() ->
                listener.onAdLoaded(null, UnityAdsError(UnityAdsError.INVALID_ARGUMENT, "placement id is blank"))
            else -> listener.onAdLoaded(create(), null)
        }
    }
}

abstract class UnityAdBase internal constructor(val placementId: String) {
    internal var onExpired: (() -> Unit)? = null

    fun setOnAdExpired(callback: () -> Unit) {
        onExpired = callback
    }
}

/** A banner: reports the impression once its view is attached to a window. */
class BannerAd private constructor(private val config: BannerConfiguration, context: Context) :
    UnityAdBase(config.placementId) {
    /**
     * This is an empty view with no creative rendered in it, unlike the real SDK's banner.
     */
    val view: View = FrameLayout(context).apply {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                config.displayListener.onImpression(this@BannerAd)
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
        setOnClickListener { config.displayListener.onClicked(this@BannerAd) }
    }

    companion object {
        @JvmStatic
        fun load(config: BannerConfiguration, listener: LoadListener<BannerAd>) {
            unityLoad(config.placementId, listener) { BannerAd(config, UnityAds.appContext!!) }
        }
    }
}

class InterstitialAd private constructor(placementId: String) : UnityAdBase(placementId) {
    private var shown = false

    /** Reports the ad started, then completed. */
    fun show(activity: Activity, config: ShowConfiguration, listener: InterstitialShowListener) {
        // Nothing is displayed here, and the activity and config are ignored. Started and
        // completed are reported together, where the real SDK first plays a full-screen ad.
        mainHandler.post {
            if (shown) {
                listener.onFailed(this, UnityAdsError(UnityAdsError.AD_NOT_READY, "ad was already shown"))
                return@post
            }
            shown = true
            listener.onStarted(this)
            listener.onCompleted(this, ShowFinishState.COMPLETED)
        }
    }

    companion object {
        @JvmStatic
        fun load(config: LoadConfiguration, listener: LoadListener<InterstitialAd>) =
            unityLoad(config.placementId, listener) { InterstitialAd(config.placementId) }
    }
}

class RewardedAd private constructor(placementId: String) : UnityAdBase(placementId) {
    private var shown = false

    /** Reports the ad started, the reward, then completed. */
    fun show(activity: Activity, config: ShowConfiguration, listener: RewardedShowListener) {
        // As with interstitials, nothing plays here, and the reward is reported at once without
        // any ad being watched.
        mainHandler.post {
            if (shown) {
                listener.onFailed(this, UnityAdsError(UnityAdsError.AD_NOT_READY, "ad was already shown"))
                return@post
            }
            shown = true
            listener.onStarted(this)
            listener.onRewarded(this)
            listener.onCompleted(this, ShowFinishState.COMPLETED)
        }
    }

    companion object {
        @JvmStatic
        fun load(config: LoadConfiguration, listener: LoadListener<RewardedAd>) =
            unityLoad(config.placementId, listener) { RewardedAd(config.placementId) }
    }
}
