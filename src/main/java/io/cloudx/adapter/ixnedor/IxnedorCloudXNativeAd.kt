/*
 * Adapts an Ixnedor native ad's details to the CloudX native ad interface: text, a bounded star
 * rating, icon and main images, a hero image view and a privacy options icon.
 * prepareForInteraction registers the container and clickable views with the details under
 * interactionLock. The display listener it attaches forwards impressions and clicks to the CloudX
 * listener only while isCurrentAd() holds. stopTracking sets a one-way flag under the same lock,
 * after which registration returns false, then unregisters and clears click listeners on the main
 * thread.
 */
package io.cloudx.adapter.ixnedor

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.ixnedor.sdk.ads.nativead.IxnedorNativeAd
import com.ixnedor.sdk.ads.nativead.NativeAdDetails
import com.ixnedor.sdk.ads.nativead.NativeAdDisplayListener
import com.ixnedor.sdk.ads.nativead.NativeAdInterface
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener

internal class IxnedorCloudXNativeAd(
    context: Context,
    private val details: NativeAdDetails,
    private val logger: CloudXLogger,
    private val isCurrentAd: () -> Boolean,
    private val getListener: () -> CloudXNativeAdAdapterListener?,
    private val dispatchOnMain: (() -> Unit) -> Unit = IxnedorNativeMainThread::run,
    private val openPrivacyUrl: (Context, Uri) -> Unit = ::openIxnedorPrivacyUrl,
    private val privacyUriProvider: () -> Uri? = { IxnedorNativeAd.getPrivacyURL().toUsableHttpUri() },
) : CloudXNativeAd {

    private val interactionLock = Any()
    private var registeredViews: List<View> = emptyList()
    @Volatile
    private var trackingStopped = false

    override val title: String? get() = details.title
    override val body: String? get() = details.description
    override val advertiser: String? = null
    override val callToAction: String? get() = details.callToAction
    // Only finite ratings from 1 to 5 inclusive are kept, so 4.5 becomes 4.5 while 0 or NaN
    // becomes null.
    override val starRating: Double? = details.rating.takeIf { it.isFinite() && it in 1f..5f }?.toDouble()
    override val isVideoContent: Boolean = false
    override val mediaContentAspectRatio: Float = 0f
    // The decoded bitmap wins over the URL; a blank or absent URL with no bitmap leaves the image
    // null. mainImage below follows the same rule.
    override val icon: CloudXNativeAdImage? = details.secondaryImageBitmap
        ?.let { bitmap -> CloudXNativeAdImage(drawable = BitmapDrawable(context.resources, bitmap)) }
        ?: details.secondaryImageUrl?.takeIf { it.isNotBlank() }?.let { CloudXNativeAdImage(uri = Uri.parse(it)) }
    override val mainImage: CloudXNativeAdImage? = details.imageBitmap
        ?.let { bitmap -> CloudXNativeAdImage(drawable = BitmapDrawable(context.resources, bitmap)) }
        ?: details.imageUrl?.takeIf { it.isNotBlank() }?.let { CloudXNativeAdImage(uri = Uri.parse(it)) }

    // Synthesized from the main image bitmap so the layout can display the hero image.
    private val syntheticMediaView: View? by lazy {
        // Built only from a bitmap, so mediaView is null when the main image exists only as a URL.
        details.imageBitmap?.let { bitmap ->
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageBitmap(bitmap)
            }
        }
    }
    override val mediaView: View? get() = syntheticMediaView

    // Lets stopTracking clear the options icon's listener without forcing the lazy view to be
    // created just to clear it.
    @Volatile
    private var optionsViewCreated = false
    override val optionsView: View? by lazy {
        optionsViewCreated = true
        createOptionsView(context)
    }

    // The ad counts as expired as soon as the supplier reports it is no longer current.
    override val isExpired: Boolean get() = !isCurrentAd()

    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        // Early exit without taking the lock; the check is repeated inside because stopTracking
        // may run between the two.
        if (trackingStopped || !isCurrentAd()) {
            logger.e("Ixnedor native: prepareForInteraction failed — native ad is no longer current")
            return false
        }
        return synchronized(interactionLock) {
            if (trackingStopped || !isCurrentAd()) return@synchronized false
            try {
                // Any earlier registration is torn down first so listeners from a previous layout
                // do not stay attached.
                clearRegisteredViews()
                details.unregisterView()
                // With no clickable views the container is recorded instead, so stopTracking still
                // clears its click listener.
                registeredViews = clickableViews.ifEmpty { listOf(container) }.toList()
                details.registerViewForInteraction(container, clickableViews, createDisplayListener())
                true
            } catch (e: Exception) {
                // Rolls back a partial registration; unregister errors are swallowed so the
                // original failure is the one logged.
                runCatching { details.unregisterView() }
                clearRegisteredViews()
                logger.e("Ixnedor native: registerViewForInteraction failed", e)
                false
            }
        }
    }

    internal fun stopTracking() {
        val viewsToClear: List<View>
        synchronized(interactionLock) {
            // Repeat calls return here, so cleanup is dispatched at most once.
            if (trackingStopped) return
            trackingStopped = true
            // The view list is snapshotted and emptied under the lock, then cleaned up outside it
            // on the main thread.
            viewsToClear = registeredViews
            registeredViews = emptyList()
        }
        dispatchOnMain {
            try {
                details.unregisterView()
            } catch (e: Exception) {
                logger.e("Ixnedor native: unregisterView failed", e)
            } finally {
                // Runs in finally so click listeners are cleared even when unregisterView throws.
                viewsToClear.forEach { view  ->
                    runCatching { view.setOnClickListener(null) }
                }
                if (optionsViewCreated) {
                    runCatching { optionsView?.setOnClickListener(null) }
                }
            }
        }
    }

    private fun clearRegisteredViews() {
        registeredViews.forEach { view -> runCatching { view.setOnClickListener(null) } }
        registeredViews = emptyList()
    }

    private fun createOptionsView(context: Context): View? {
        // A throwing provider is treated like a missing URL: no options view is shown.
        val privacyUrl = runCatching { privacyUriProvider() }.getOrNull()
        if (privacyUrl == null) {
            logger.w("Ixnedor native privacy URL is missing or invalid")
            return null
        }

        // If the privacy icon cannot be loaded, the failure is logged and optionsView stays null.
        return runCatching { IxnedorNativeAd.getPrivacyIcon(context) }
            .map { privacyIcon ->
                ImageView(context).apply {
                    setImageDrawable(privacyIcon)
                    setOnClickListener {
                        try {
                            openPrivacyUrl(context, privacyUrl)
                        } catch (error: Exception) {
                            logger.e("Ixnedor native privacy URL could not be opened", error)
                        }
                    }
                }
            }
            .getOrElse { error ->
                logger.e("Ixnedor native privacy icon is unavailable", error)
                null
            }
    }

    private fun createDisplayListener() = object : NativeAdDisplayListener {
        override fun adDisplayed(ad: NativeAdInterface) {
            // Events arriving after this ad stopped being current are dropped rather than
            // reported.
            if (!isCurrentAd()) return
            logger.d("Ixnedor native ad displayed")
            getListener()?.onAdImpression()
        }

        override fun adClicked(ad: NativeAdInterface) {
            if (!isCurrentAd()) return
            logger.d("Ixnedor native ad clicked")
            getListener()?.onAdClicked()
        }

        // Not-displayed and hidden events are only logged and never reach the CloudX listener.
        override fun adNotDisplayed(ad: NativeAdInterface) {
            logger.w("Ixnedor native ad not displayed")
        }

        override fun adHidden(ad: NativeAdInterface) {
            logger.d("Ixnedor native ad hidden")
        }
    }
}
