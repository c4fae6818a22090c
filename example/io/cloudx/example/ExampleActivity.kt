/*
 * Drives the SDK's public API from an activity. initialize logs its outcome, and each show method
 * creates an ad for a fixed ad unit id, attaches listeners that turn every callback into a line of
 * logLines, and starts the load. Views go into the vertical content layout built in onCreate, so
 * onCreate must run before any show method. Fullscreen ads are shown only by the ShowWhenLoaded
 * listener, once their load succeeds. Nothing here waits: a caller follows progress by watching
 * logLines and matching the exact line prefixes written here.
 */
package io.cloudx.example

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.R
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.CloudXSdkConfiguration

/**
 * An app's part: initializes the SDK with an app key, then loads and shows each ad format,
 * logging every callback.
 */
class ExampleActivity : Activity() {

    /** Every line this example logged, in order. */
    val logLines: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /**
     * Assigned only in onCreate, so reading it earlier throws. The private setter keeps callers
     * from replacing the layout that the show methods add to.
     */
    lateinit var content: LinearLayout
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(content)
    }

    /**
     * The list is synchronized, so appends here and reads of logLines from another thread do not
     * race.
     */
    fun log(line: String) {
        logLines += line
        println("[example] $line")
    }

    /**
     * Each call starts its own initialization with a fresh listener. Both outcomes are logged with
     * the key quoted, so an empty key logs as app key ''.
     */
    fun initialize(appKey: String) {
        CloudX.initialize(
            this,
            CloudXInitializationConfiguration.builder(appKey).build(),
            object : CloudXInitializationListener {
                override fun onInitialized(configuration: CloudXSdkConfiguration) {
                    log("initialized (app key '$appKey')")
                }

                override fun onInitializationFailed(cloudXError: CloudXError) {
                    log("initialization failed (app key '$appKey'): ${cloudXError.formattedMessage}")
                }
            },
        )
    }

    /** A banner (320x50) and an MREC (300x250) placed in the layout, each loaded as soon as it is added. */
    fun showBanners() {
        val density = resources.displayMetrics.density
        // Pairs each view with its size in dp, and the list order adds the banner first, then the
        // MREC.
        for ((view, size) in listOf(CloudX.createBanner(this, "banner-main") to (320 to 50), CloudX.createMrec(this, "mrec-main") to (300 to 250))) {
            // The name comes from the layout's child count, so it is right only when content is
            // empty at the call. The first view sees 0 and is named banner; the second sees 1, the
            // banner just added, and is named mrec.
            val name = if (content.childCount == 0) "banner" else "mrec"
            view.listener = AdLog(name)
            view.revenueListener = AdLog(name)
            // Converts dp to pixels, truncating. At density 2.0 the banner becomes 640x100 px and
            // the MREC 600x500 px.
            content.addView(view, LinearLayout.LayoutParams((size.first * density).toInt(), (size.second * density).toInt()))
            // Both listeners are set before load, so the load's callbacks reach them.
            view.load()
        }
    }

    /** Loads the interstitial, rewarded or app-open ad [ad] and shows it once it has loaded. */
    fun <L : CloudXFullscreenAdListener> loadAndShow(name: String, ad: CloudXFullscreenAd<L>, listener: L) {
        // This only loads. Showing is left to listener: for the show methods below that is a
        // ShowWhenLoaded, which calls show from onAdLoaded, while a plain AdLog leaves the ad
        // loaded but never shown.
        ad.listener = listener
        ad.revenueListener = AdLog(name)
        ad.load()
    }

    /**
     * Each fullscreen format has its own ad unit id and log name. The same ad object is handed to
     * ShowWhenLoaded so that listener can show it.
     */
    fun showInterstitial() = CloudX.createInterstitial(this, "interstitial-main").let { loadAndShow("interstitial", it, ShowWhenLoaded("interstitial", it)) }
    fun showRewarded() = CloudX.createRewarded(this, "rewarded-main").let { loadAndShow("rewarded", it, ShowWhenLoaded("rewarded", it)) }
    fun showAppOpen() = CloudX.createAppOpen(this, "appopen-main").let { loadAndShow("app-open", it, ShowWhenLoaded("app-open", it)) }

    /** A native ad rendered into a [CloudXNativeAdView] of the app's layout. */
    fun showNative() {
        // Maps each native asset to a view id in the SDK's cloudx_native_in_banner_mrec layout.
        val binder = CloudXNativeAdViewBinder.Builder(R.layout.cloudx_native_in_banner_mrec)
            .setTitleTextViewId(R.id.cloudx_nib_title)
            .setBodyTextViewId(R.id.cloudx_nib_body)
            .setCallToActionButtonId(R.id.cloudx_nib_cta)
            .setIconImageViewId(R.id.cloudx_nib_icon)
            .setMediaContentViewGroupId(R.id.cloudx_nib_media)
            .setOptionsContentViewGroupId(R.id.cloudx_nib_options)
            .build()
        val adView = CloudXNativeAdView(this, binder)
        // The view is attached before the load, and the same view is passed to loadAd at the end.
        content.addView(adView)
        val loader = CloudX.createNativeAdLoader(this, "native-main")
        loader.nativeAdListener = object : CloudXNativeAdListener {
            override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) {
                log("native: loaded ${describe(ad)}")
                // The shown line is written only when the callback brings a view. Title and body
                // are read from that view and log as null when either view is absent.
                adView?.let { log("native: shown (title '${it.titleView?.text}', body '${it.bodyView?.text}')") }
            }
            override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) = log("native: load failed for $adUnitId: ${error.formattedMessage}")
            override fun onNativeAdClicked(ad: CloudXAd) = log("native: clicked")
        }
        // The native ad's revenue is logged by an AdLog under the name native.
        loader.revenueListener = AdLog("native")
        loader.loadAd(adView)
    }

    /**
     * For example, ad unit banner-main from network N with revenue 0.5 gives "banner-main from N
     * at 0.5".
     */
    private fun describe(ad: CloudXAd) = "${ad.adUnitId} from ${ad.networkName} at ${ad.revenue}"

    /** Logs every callback of the banner, MREC and fullscreen formats. */
    open inner class AdLog(val name: String) : CloudXAdViewListener, CloudXInterstitialListener,
        CloudXRewardedListener, CloudXAppOpenListener, CloudXAdRevenueListener {
        /**
         * One AdLog instance serves as both the ad listener and the revenue listener, so all lines
         * for a format share its prefix, as in "banner: loaded ..." and "banner: revenue paid
         * ...".
         */
        override fun onAdLoaded(cloudXAd: CloudXAd) = log("$name: loaded ${describe(cloudXAd)}")
        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) = log("$name: load failed for $adUnitId: ${cloudXError.formattedMessage}")
        override fun onAdClicked(cloudXAd: CloudXAd) = log("$name: clicked")
        override fun onAdExpanded(cloudXAd: CloudXAd) = log("$name: expanded")
        override fun onAdCollapsed(cloudXAd: CloudXAd) = log("$name: collapsed")
        override fun onAdDisplayed(cloudXAd: CloudXAd) = log("$name: shown")
        override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) = log("$name: show failed: ${cloudXError.formattedMessage}")
        override fun onAdHidden(cloudXAd: CloudXAd) = log("$name: closed")
        /**
         * The reward may be null, and its amount and label then log as null.
         */
        override fun onUserRewarded(cloudXAd: CloudXAd?, reward: CloudXReward?) = log("$name: rewarded ${reward?.amount} ${reward?.label}")
        override fun onAdRevenuePaid(cloudXAd: CloudXAd) = log("$name: revenue paid ${cloudXAd.revenue}")
    }

    /** Shows the fullscreen ad as soon as it has loaded. */
    private inner class ShowWhenLoaded(name: String, private val ad: CloudXFullscreenAd<*>) : AdLog(name) {
        /**
         * Logs the load first and then shows, so the loaded line is in the log before show is
         * called.
         */
        override fun onAdLoaded(cloudXAd: CloudXAd) {
            super.onAdLoaded(cloudXAd)
            ad.show(this@ExampleActivity, null, null)
        }
    }
}
