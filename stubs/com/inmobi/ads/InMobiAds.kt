// Plain stand-in for the InMobi SDK (not the real SDK), for building and running this project.
package com.inmobi.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.ads.listeners.NativeAdEventListener
import com.inmobi.media.ads.nativeAd.InMobiNativeImage
import com.inmobi.media.ads.nativeAd.InMobiNativeViewData
import com.inmobi.sdk.InMobiSdk
import org.json.JSONObject

private val mainHandler = Handler(Looper.getMainLooper())

class AdMetaInfo(val creativeID: String?, val bid: Double)

class InMobiAdRequestStatus(val statusCode: StatusCode, val message: String?) {
    enum class StatusCode {
        NO_ERROR, INTERNAL_ERROR, NETWORK_UNREACHABLE, NO_FILL, REQUEST_INVALID, REQUEST_PENDING,
        SERVER_ERROR, REQUEST_TIMED_OUT, GDPR_COMPLIANCE_ENFORCED, AD_ACTIVE, EARLY_REFRESH_REQUEST,
        CONFIGURATION_ERROR, REPETITIVE_LOAD, AD_NO_LONGER_AVAILABLE,
        LOAD_WITH_RESPONSE_CALLED_WHILE_LOADING, GET_SIGNALS_CALLED_WHILE_LOADING,
        CALLED_FROM_WRONG_THREAD, LOW_MEMORY, MISSING_REQUIRED_DEPENDENCIES,
        INVALID_RESPONSE_IN_LOAD, MONETIZATION_DISABLED,
    }
}

/** Why a load is refused, or null: the SDK must be initialized, the placement id positive and the markup non-empty. */
private fun loadError(placementId: Long, response: ByteArray?): InMobiAdRequestStatus? = when {
    !InMobiSdk.isSDKInitialized() ->
        InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.CONFIGURATION_ERROR, "SDK not initialized")
    placementId <= 0 ->
        InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.REQUEST_INVALID, "invalid placement id")
    response == null || response.isEmpty() ->
        InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.INVALID_RESPONSE_IN_LOAD, "empty ad response")
    else -> null
}

/**
 * Each successful load reports no creative id and a bid of 0, where the real SDK's AdMetaInfo
 * carries the creative id and bid of the loaded ad.
 */
private fun loadedInfo(): AdMetaInfo = AdMetaInfo(null, 0.0)

/** A banner: loads the markup and reports display and impression once attached to a window. */
class InMobiBanner(context: Context, val placementId: Long) : FrameLayout(context) {
    enum class AnimationType { ANIMATION_OFF, ROTATE_HORIZONTAL_AXIS, ANIMATION_ALPHA, ROTATE_VERTICAL_AXIS }

    private var listener: BannerAdEventListener? = null
    private var extras: Map<String, String>? = null
    private var animationType = AnimationType.ROTATE_HORIZONTAL_AXIS
    private var autoRefresh = true
    private var loaded = false
    private var impressionSent = false

    init {
        setOnClickListener { listener?.onAdClicked(this, emptyMap()) }
    }

    // The extras are stored but sent nowhere in this stub, while the real SDK passes them with the
    // ad request.
    fun setExtras(extras: Map<String, String>?) {
        this.extras = extras
    }

    fun setAnimationType(type: AnimationType) {
        animationType = type
    }

    fun setEnableAutoRefresh(enabled: Boolean) {
        autoRefresh = enabled
    }

    fun setListener(listener: BannerAdEventListener?) {
        this.listener = listener
    }

    fun load(response: ByteArray?) {
        mainHandler.post {
            val error = loadError(placementId, response)
            if (error != null) {
                listener?.onAdFetchFailed(this, error)
                listener?.onAdLoadFailed(this, error)
                return@post
            }
            loaded = true
            listener?.onAdFetchSuccessful(this, loadedInfo())
            listener?.onAdLoadSucceeded(this, loadedInfo())
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded && !impressionSent) {
            impressionSent = true
            listener?.onAdDisplayed(this)
            listener?.onAdImpression(this)
        }
    }

    fun destroy() {
        listener = null
        loaded = false
    }
}

/** A fullscreen ad: show reports the display, the impression, the reward, then the close. */
class InMobiInterstitial(val context: Context, val placementId: Long, private var listener: InterstitialAdEventListener?) {
    private var extras: Map<String, String>? = null

    @Volatile
    var isReady: Boolean = false
        private set

    fun setExtras(extras: Map<String, String>?) {
        this.extras = extras
    }

    fun load(response: ByteArray?) {
        mainHandler.post {
            val error = loadError(placementId, response)
            if (error != null) {
                listener?.onAdFetchFailed(this, error)
                listener?.onAdLoadFailed(this, error)
                return@post
            }
            isReady = true
            listener?.onAdFetchSuccessful(this, loadedInfo())
            listener?.onAdLoadSucceeded(this, loadedInfo())
        }
    }

    fun show() {
        mainHandler.post {
            if (!isReady) {
                listener?.onAdDisplayFailed(this)
                return@post
            }
            // The whole show runs in one pass, with a reward unlocked and the ad dismissed at
            // once; the real SDK dismisses only when the user closes the ad.
            isReady = false
            listener?.onAdWillDisplay(this)
            listener?.onAdDisplayed(this, loadedInfo())
            listener?.onAdImpression(this)
            listener?.onRewardsUnlocked(this, emptyMap())
            listener?.onAdDismissed(this)
        }
    }
}

/**
 * A native ad. The assets come from the markup when it is a JSON object with the members' names;
 * otherwise they stay empty. Tracking views reports the impression once the container is on
 * screen and forwards clicks.
 */
class InMobiNative(val context: Context, val placementId: Long, private var listener: NativeAdEventListener?) {
    var extras: Map<String, String>? = null

    private var assets: JSONObject? = null
    private var tracked: List<View> = emptyList()

    val adTitle: String? get() = asset("adTitle")
    val advertiserName: String? get() = asset("advertiserName")
    val adDescription: String? get() = asset("adDescription")
    val ctaText: String? get() = asset("ctaText")
    val adIcon: InMobiNativeImage? get() = asset("adIcon")?.let { InMobiNativeImage(it) }
    val adRating: Float get() = assets?.optDouble("adRating", 0.0)?.toFloat() ?: 0f
    /**
     * Fixed in this stub: no ad is video and there is no media or AdChoices view, whereas the real
     * SDK gives these from the loaded ad.
     */
    val isVideo: Boolean get() = false
    val mediaView: View? get() = null
    val adChoiceIcon: View? get() = null

    private fun asset(name: String): String? = assets?.optString(name)?.takeIf { it.isNotEmpty() }

    fun load(response: ByteArray?) {
        mainHandler.post {
            val error = loadError(placementId, response)
            if (error != null) {
                listener?.onAdLoadFailed(this, error)
                return@post
            }
            assets = runCatching { JSONObject(String(response!!)) }.getOrNull()
            listener?.onAdLoadSucceeded(this, loadedInfo())
        }
    }

    fun registerViewForTracking(viewData: InMobiNativeViewData) {
        unTrackViews()
        tracked = viewData.views
        tracked.forEach { v -> v.setOnClickListener { listener?.onAdClicked(this) } }
        val container = viewData.container
        if (container.isAttachedToWindow) {
            mainHandler.post { listener?.onAdImpression(this) }
        } else {
            container.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    v.removeOnAttachStateChangeListener(this)
                    listener?.onAdImpression(this@InMobiNative)
                }

                override fun onViewDetachedFromWindow(v: View) {}
            })
        }
    }

    fun unTrackViews() {
        tracked.forEach { it.setOnClickListener(null) }
        tracked = emptyList()
    }

    fun destroy() {
        unTrackViews()
        listener = null
    }
}
