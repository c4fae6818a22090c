// Plain stand-in for the Vungle (Liftoff Monetize) SDK (not the real SDK), for building and running this project.
package com.vungle.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.ImageView
import com.vungle.ads.internal.ui.view.MediaView
import org.json.JSONObject

private val mainHandler = Handler(Looper.getMainLooper())

open class VungleError(val code: Int, val errorMessage: String) : Exception(errorMessage) {
    companion object {
        const val SDK_NOT_INITIALIZED = 6
        const val INVALID_PLACEMENT_ID = 201
        const val AD_NOT_LOADED = 210
        const val INVALID_APP_ID = 2
    }
}

interface InitializationListener {
    fun onSuccess()
    fun onError(vungleError: VungleError)
}

interface BidTokenCallback {
    fun onBidTokenCollected(bidToken: String)
    fun onBidTokenError(errorMessage: String)
}

object VungleAds {
    @Volatile
    private var appId: String? = null

    @Volatile
    private var integration: Pair<String, String>? = null

    /**
     * Only a blank app id fails here, and no network is used; the real SDK initializes over the
     * network.
     */
    @JvmStatic
    fun init(context: Context, appId: String, callback: InitializationListener) {
        if (appId.isBlank()) {
            mainHandler.post { callback.onError(VungleError(VungleError.INVALID_APP_ID, "app id is blank")) }
            return
        }
        this.appId = appId
        mainHandler.post { callback.onSuccess() }
    }

    @JvmStatic
    fun isInitialized(): Boolean = appId != null

    /**
     * This is a fixed string, not the version of a real SDK build.
     */
    @JvmStatic
    fun getSdkVersion(): String = "7.7.7"

    @JvmStatic
    fun setIntegrationName(name: String, version: String) {
        integration = name to version
    }

    /** The token is built from the app id, the package and the integration. */
    @JvmStatic
    fun getBiddingToken(context: Context, callback: BidTokenCallback) {
        // The token here is readable JSON built by the stub; the real SDK returns an opaque bid
        // token.
        val id = appId
        mainHandler.post {
            if (id == null) {
                callback.onBidTokenError("SDK not initialized")
            } else {
                callback.onBidTokenCollected(
                    JSONObject()
                        .put("app_id", id)
                        .put("package", context.packageName)
                        .put("integration", integration?.let { "${it.first}/${it.second}" })
                        .toString()
                )
            }
        }
    }
}

object VunglePrivacySettings {
    @Volatile
    var gdprStatus: Boolean? = null
        private set

    @Volatile
    var ccpaStatus: Boolean? = null
        private set

    @JvmStatic
    fun setGDPRStatus(optIn: Boolean, consentMessageVersion: String?) {
        gdprStatus = optIn
    }

    @JvmStatic
    fun setCCPAStatus(optIn: Boolean) {
        ccpaStatus = optIn
    }
}

class AdConfig

interface BaseAdListener {
    fun onAdLoaded(baseAd: BaseAd)
    fun onAdStart(baseAd: BaseAd)
    fun onAdImpression(baseAd: BaseAd)
    fun onAdEnd(baseAd: BaseAd)
    fun onAdClicked(baseAd: BaseAd)
    fun onAdLeftApplication(baseAd: BaseAd)
    fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError)
    fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError)
}

interface InterstitialAdListener : BaseAdListener
interface BannerAdListener : BaseAdListener
interface NativeAdListener : BaseAdListener
interface RewardedAdListener : BaseAdListener {
    fun onAdRewarded(baseAd: BaseAd)
}

/**
 * One ad: a blank placement id or an uninitialized SDK is refused, otherwise load reports loaded
 * later on the main looper.
 */
abstract class BaseAd(val context: Context, val placementId: String, val adConfig: AdConfig) {
    var adListener: BaseAdListener? = null

    /** The served creative's id; the stand-in serves none of its own. */
    var creativeId: String? = null
        internal set

    var adapterAdFormat: String? = null
        private set

    @Volatile
    private var loaded = false

    fun setAdapterAdFormat(format: String?) {
        adapterAdFormat = format
    }

    open fun load(adMarkup: String?) {
        mainHandler.post {
            val error = when {
                !VungleAds.isInitialized() -> VungleError(VungleError.SDK_NOT_INITIALIZED, "SDK not initialized")
                placementId.isBlank() -> VungleError(VungleError.INVALID_PLACEMENT_ID, "placement id is blank")
                else -> null
            }
            if (error != null) {
                adListener?.onAdFailedToLoad(this, error)
            } else {
                loaded = true
                adListener?.onAdLoaded(this)
            }
        }
    }

    fun canPlayAd(): Boolean = loaded

    internal fun consume(): Boolean {
        if (!loaded) return false
        loaded = false
        return true
    }
}

/** Plays a loaded fullscreen ad: start, impression, (reward), end. */
abstract class FullscreenAdBase(context: Context, placementId: String, adConfig: AdConfig) :
    BaseAd(context, placementId, adConfig) {
    fun play(context: Context?) {
        // Nothing is shown here and the context is ignored. All callbacks fire in one main-looper
        // turn, where the real SDK plays the ad in its own activity.
        mainHandler.post {
            if (!consume()) {
                adListener?.onAdFailedToPlay(this, VungleError(VungleError.AD_NOT_LOADED, "ad is not loaded"))
                return@post
            }
            adListener?.onAdStart(this)
            adListener?.onAdImpression(this)
            (adListener as? RewardedAdListener)?.onAdRewarded(this)
            adListener?.onAdEnd(this)
        }
    }
}

class InterstitialAd(context: Context, placementId: String, adConfig: AdConfig) :
    FullscreenAdBase(context, placementId, adConfig)

class RewardedAd(context: Context, placementId: String, adConfig: AdConfig) :
    FullscreenAdBase(context, placementId, adConfig)

class VungleAdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = VungleAdSize(320, 50)
        @JvmField val MREC = VungleAdSize(300, 250)
    }
}

/** A banner view: loads the ad and reports start and impression once it is attached to a window. */
class VungleBannerView(context: Context, placementId: String, val adSize: VungleAdSize) : RelativeLayout(context) {
    private class BannerAd(context: Context, placementId: String) : BaseAd(context, placementId, AdConfig())

    private val ad = BannerAd(context, placementId)
    private var impressionSent = false

    var adListener: BannerAdListener? = null
        set(value) {
            field = value
            ad.adListener = value
        }

    init {
        setOnClickListener { adListener?.onAdClicked(ad) }
    }

    fun setAdapterAdFormat(format: String?) = ad.setAdapterAdFormat(format)

    fun load(adMarkup: String?) = ad.load(adMarkup)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (ad.canPlayAd() && !impressionSent) {
            impressionSent = true
            adListener?.onAdStart(ad)
            adListener?.onAdImpression(ad)
        }
    }

    fun finishAd() {
        if (impressionSent) adListener?.onAdEnd(ad)
        adListener = null
        ad.consume()
    }
}

/**
 * A native ad. The assets come from the bid markup when it is a JSON object with the members'
 * names; otherwise they stay empty. Registering views reports the impression once the root is on
 * screen and forwards clicks.
 */
class NativeAd(context: Context, placementId: String) : BaseAd(context, placementId, AdConfig()) {
    private var assets: JSONObject? = null
    private var registered: Collection<View> = emptyList()

    val adTitle: String get() = asset("adTitle")
    val adBodyText: String get() = asset("adBodyText")
    val adCallToActionText: String get() = asset("adCallToActionText")
    val adSponsoredText: String get() = asset("adSponsoredText")
    val appIcon: String get() = asset("appIcon")
    val mediaAspectRatio: Float get() = assets?.optDouble("mediaAspectRatio", 0.0)?.toFloat() ?: 0f

    private fun asset(name: String): String = assets?.optString(name).orEmpty()

    fun setAdListener(listener: NativeAdListener?) {
        adListener = listener
    }

    override fun load(adMarkup: String?) {
        // The assets are read straight from the markup here; the real SDK takes them from the
        // served ad. Markup that is not a JSON object leaves every asset empty.
        assets = adMarkup?.let { runCatching { JSONObject(it) }.getOrNull() }
        super.load(adMarkup)
    }

    fun registerViewForInteraction(
        rootView: FrameLayout,
        mediaView: MediaView,
        iconImageView: ImageView?,
        clickableViews: Collection<View>?,
    ) {
        registered = clickableViews.orEmpty()
        registered.forEach { v -> v.setOnClickListener { adListener?.onAdClicked(this) } }
        val report = {
            adListener?.onAdStart(this)
            adListener?.onAdImpression(this)
        }
        if (rootView.isAttachedToWindow) {
            mainHandler.post { report() }
        } else {
            rootView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    v.removeOnAttachStateChangeListener(this)
                    report()
                }

                override fun onViewDetachedFromWindow(v: View) {}
            })
        }
    }

    fun unregisterView() {
        registered.forEach { it.setOnClickListener(null) }
        registered = emptyList()
    }
}
