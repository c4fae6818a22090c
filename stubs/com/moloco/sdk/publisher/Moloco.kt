// Plain stand-in for the Moloco SDK (not the real SDK), for building and running this project.
package com.moloco.sdk.publisher

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.moloco.sdk.publisher.init.MolocoInitParams
import com.moloco.sdk.publisher.privacy.MolocoPrivacy
import android.os.Handler
import android.os.Looper
import android.view.View
import org.json.JSONObject

private val mainHandler = Handler(Looper.getMainLooper())

data class MediationInfo(val name: String)

class MolocoAd(val adUnitId: String, val revenue: Float? = null)

class MolocoAdError(val networkName: String, val adUnitId: String, val errorType: ErrorType, val description: String = "") {
    enum class ErrorType(val errorCode: Int) {
        UNKNOWN(-1),
        SDK_INIT_ERROR(1000),
        SDK_PERSISTENT_HTTP_REQUEST_FAILED_TO_INIT(1001),
        SDK_INVALID_CONFIGURATION(1002),
        AD_LOAD_FAILED_SDK_NOT_INIT(2000),
        AD_LOAD_FAILED(2001),
        AD_LOAD_TIMEOUT_ERROR(2002),
        AD_LOAD_LIMIT_REACHED(2003),
        AD_BID_PARSE_ERROR(2004),
        AD_LOAD_WEBVIEW_FAILED(2005),
        AD_SHOW_ERROR(3000),
        AD_SHOW_ERROR_NOT_LOADED(3001),
        AD_SHOW_ERROR_ALREADY_DISPLAYING(3002),
        AD_SIGNAL_COLLECTION_FAILED(4000),
    }

    enum class AdCreateError(val errorCode: Int, val description: String) {
        SDK_INIT_WAS_NOT_COMPLETED(100, "SDK initialization was not completed"),
        SDK_INIT_FAILED(101, "SDK initialization failed"),
        UNABLE_TO_CREATE_AD(102, "Unable to create the ad"),
    }
}

interface AdLoad {
    interface Listener {
        fun onAdLoadSuccess(molocoAd: MolocoAd)
        fun onAdLoadFailed(molocoAdError: MolocoAdError)
    }

    val isLoaded: Boolean

    fun load(bidResponseJson: String, listener: Listener?)
}

interface AdShowListener {
    fun onAdShowSuccess(molocoAd: MolocoAd)
    fun onAdShowFailed(molocoAdError: MolocoAdError)
    fun onAdClicked(molocoAd: MolocoAd)
    fun onAdHidden(molocoAd: MolocoAd)
}

interface InterstitialAdShowListener : AdShowListener

interface RewardedInterstitialAdShowListener : AdShowListener {
    fun onRewardedVideoStarted(molocoAd: MolocoAd)
    fun onRewardedVideoCompleted(molocoAd: MolocoAd)
    fun onUserRewarded(molocoAd: MolocoAd)
}

/** Load refuses an empty bid response and reports the result later on the main looper. */
abstract class MolocoAdLoad internal constructor(val adUnitId: String) : AdLoad {
    @Volatile
    final override var isLoaded: Boolean = false
        private set

    @Volatile
    protected var destroyed = false

    internal var bidResponse: String? = null
        private set

    override fun load(bidResponseJson: String, listener: AdLoad.Listener?) {
        mainHandler.post {
            if (destroyed) return@post
            // Any non-blank string counts as loaded here: nothing is parsed and no creative is
            // fetched, whereas the real SDK builds the ad from the bid response.
            if (bidResponseJson.isBlank()) {
                listener?.onAdLoadFailed(
                    MolocoAdError("Moloco", adUnitId, MolocoAdError.ErrorType.AD_BID_PARSE_ERROR, "empty bid response")
                )
                return@post
            }
            bidResponse = bidResponseJson
            isLoaded = true
            listener?.onAdLoadSuccess(MolocoAd(adUnitId))
        }
    }

    /** Reports a failed show when not loaded; otherwise runs [events] and marks the ad used. */
    internal fun showLoaded(listener: AdShowListener, events: (MolocoAd) -> Unit) {
        // No ad is drawn here: the callbacks in events fire back to back in one main-looper task,
        // whereas the real SDK puts the ad on screen and reports it hidden only when the user
        // closes it.
        mainHandler.post {
            if (!isLoaded || destroyed) {
                listener.onAdShowFailed(
                    MolocoAdError("Moloco", adUnitId, MolocoAdError.ErrorType.AD_SHOW_ERROR_NOT_LOADED, "ad is not loaded")
                )
                return@post
            }
            isLoaded = false
            events(MolocoAd(adUnitId))
        }
    }

    open fun destroy() {
        destroyed = true
        isLoaded = false
    }
}

class InterstitialAd internal constructor(adUnitId: String) : MolocoAdLoad(adUnitId) {
    /** Reports the ad shown, then hidden. */
    fun show(listener: InterstitialAdShowListener) = showLoaded(listener) { ad ->
        listener.onAdShowSuccess(ad)
        listener.onAdHidden(ad)
    }
}

class RewardedInterstitialAd internal constructor(adUnitId: String) : MolocoAdLoad(adUnitId) {
    /** Reports the ad shown, the video started and completed, the reward, then hidden. */
    fun show(listener: RewardedInterstitialAdShowListener) = showLoaded(listener) { ad ->
        listener.onAdShowSuccess(ad)
        listener.onRewardedVideoStarted(ad)
        listener.onRewardedVideoCompleted(ad)
        listener.onUserRewarded(ad)
        listener.onAdHidden(ad)
    }
}

/**
 * A native ad. The assets come from the bid response when it is a JSON object with the asset
 * names; the host reports impression and clicks through [handleImpression] and
 * [handleGeneralAdClick].
 */
class NativeAd internal constructor(adUnitId: String) : MolocoAdLoad(adUnitId) {
    interface InteractionListener {
        fun onImpressionHandled()
        fun onGeneralClickHandled()
    }

    class Assets internal constructor(json: JSONObject?) {
        val title: String? = json.text("title")
        val description: String? = json.text("description")
        val sponsorText: String? = json.text("sponsorText")
        val callToActionText: String? = json.text("callToActionText")
        val rating: Float? = json?.optDouble("rating")?.takeUnless { it.isNaN() }?.toFloat()
        val iconUri: Uri? = json.text("iconUri")?.let(Uri::parse)
        val mainImageUri: Uri? = json.text("mainImageUri")?.let(Uri::parse)
        val mediaView: View? = null

        private companion object {
            fun JSONObject?.text(name: String): String? = this?.optString(name)?.takeIf { it.isNotEmpty() }
        }
    }

    var interactionListener: InteractionListener? = null

    private var impressionHandled = false

    val assets: Assets?
        get() = if (isLoaded) Assets(bidResponse?.let { runCatching { JSONObject(it) }.getOrNull() }) else null

    fun handleImpression() {
        if (!isLoaded || impressionHandled) return
        impressionHandled = true
        interactionListener?.onImpressionHandled()
    }

    fun handleGeneralAdClick() {
        if (isLoaded) interactionListener?.onGeneralClickHandled()
    }

    override fun destroy() {
        super.destroy()
        interactionListener = null
    }
}

enum class Initialization { SUCCESS, FAILURE }

class MolocoInitStatus(val initialization: Initialization, val description: String)

fun interface MolocoInitializationListener {
    fun onMolocoInitializationStatus(initStatus: MolocoInitStatus)
}

fun interface MolocoBidTokenListener {
    fun onBidTokenResult(bidToken: String, errorType: MolocoAdError.ErrorType?)
}

/**
 * The SDK: init succeeds for a non-blank app key; until then ad creation fails with
 * SDK_INIT_WAS_NOT_COMPLETED, as the real SDK does. Callbacks arrive on the main looper.
 */
object Moloco {
    @Volatile
    private var initParams: MolocoInitParams? = null

    @JvmStatic
    fun initialize(initParams: MolocoInitParams, listener: MolocoInitializationListener?) {
        mainHandler.post {
            // Any non-blank app key succeeds here without contacting a server; the real SDK
            // initializes with its service.
            if (initParams.appKey.isBlank()) {
                listener?.onMolocoInitializationStatus(MolocoInitStatus(Initialization.FAILURE, "app key is blank"))
            } else {
                this.initParams = initParams
                listener?.onMolocoInitializationStatus(MolocoInitStatus(Initialization.SUCCESS, "Initialized"))
            }
        }
    }

    @JvmStatic
    fun isInitialized(): Boolean = initParams != null

    /** The token is built from the app key, the package, the mediation and the privacy settings. */
    @JvmStatic
    fun getBidToken(context: Context, listener: MolocoBidTokenListener) {
        mainHandler.post {
            val params = initParams
            if (params == null) {
                listener.onBidTokenResult("", MolocoAdError.ErrorType.SDK_INIT_ERROR)
                return@post
            }
            val privacy = MolocoPrivacy.privacySettings
            // Here the token is Base64 of readable JSON; the real SDK returns an opaque token.
            val token = JSONObject()
                .put("app_key", params.appKey)
                .put("package", context.packageName)
                .put("mediation", params.mediationInfo?.name)
                .put("consent", privacy.isUserConsent)
                .put("do_not_sell", privacy.isDoNotSell)
                .toString()
            listener.onBidTokenResult(Base64.encodeToString(token.toByteArray(), Base64.NO_WRAP), null)
        }
    }

    private fun <T> create(adUnitId: String, make: (String) -> T, callback: (T?, MolocoAdError.AdCreateError?) -> Unit) {
        mainHandler.post {
            when {
                !isInitialized() -> callback(null, MolocoAdError.AdCreateError.SDK_INIT_WAS_NOT_COMPLETED)
                adUnitId.isBlank() -> callback(null, MolocoAdError.AdCreateError.UNABLE_TO_CREATE_AD)
                else -> callback(make(adUnitId), null)
            }
        }
    }

    @JvmStatic
    fun createInterstitial(
        mediationInfo: MediationInfo?,
        adUnitId: String,
        watermarkString: String?,
        callback: (InterstitialAd?, MolocoAdError.AdCreateError?) -> Unit,
    ) = create(adUnitId, ::InterstitialAd, callback)

    @JvmStatic
    fun createRewardedInterstitial(
        mediationInfo: MediationInfo?,
        adUnitId: String,
        watermarkString: String?,
        callback: (RewardedInterstitialAd?, MolocoAdError.AdCreateError?) -> Unit,
    ) = create(adUnitId, ::RewardedInterstitialAd, callback)

    @JvmStatic
    fun createNativeAd(
        mediationInfo: MediationInfo?,
        adUnitId: String,
        watermarkString: String?,
        callback: (NativeAd?, MolocoAdError.AdCreateError?) -> Unit,
    ) = create(adUnitId, ::NativeAd, callback)
}
