/*
 * Wraps a Meta native or native-banner ad as a CloudXNativeAd, reading text, icon, aspect ratio
 * and video facts from the Meta objects each time a property is read. Publishers call
 * prepareForInteraction with their container and clickable views. It first checks that the ad is
 * still current, then finds an icon ImageView, then registers the views with the Meta ad according
 * to its subtype. Registration problems are logged and reported as false rather than thrown.
 */
package io.cloudx.adapter.meta

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeBannerAd
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView

internal class MetaCloudXNativeAd(
  private val metaNativeAdBase: NativeAdBase,
  private val metaMediaView: MediaView?,
  private val metaAdOptionsView: AdOptionsView,
  private val logger: CloudXLogger,
  private val isCurrentAd: () -> Boolean = { true },
) : CloudXNativeAd {

  override val title: String? get() = metaNativeAdBase.adHeadline
  override val advertiser: String? get() = metaNativeAdBase.advertiserName
  override val body: String? get() = metaNativeAdBase.adBodyText
  override val callToAction: String? get() = metaNativeAdBase.adCallToAction
  override val starRating: Double? get() = null

  // A NaN, infinite, zero or negative ratio is reported as 0f; for example, 1.78 passes through,
  // while 0.0 or NaN becomes 0f.
  override val mediaContentAspectRatio: Float
    get() = metaNativeAdBase.aspectRatio.takeIf { it.isFinite() && it > 0 } ?: 0f

  override val isVideoContent: Boolean get() = metaMediaView?.isVideoContent ?: false

  // A positive duration is divided by 1000, so 15000 becomes 15.0; a missing media view or a
  // non-positive value gives 0.0.
  override val videoDuration: Double
    get() = metaMediaView?.videoDuration?.takeIf { it > 0 }?.let { it / 1000.0 } ?: 0.0

  override val icon: CloudXNativeAdImage?
    get() = metaNativeAdBase.preloadedIconViewDrawable?.let {
      CloudXNativeAdImage(drawable = it)
    }

  // Always null here; any main visual is reachable only through mediaView.
  override val mainImage: CloudXNativeAdImage? = null

  override val mediaView: View? get() = metaMediaView

  override val optionsView: View get() = metaAdOptionsView

  // Read from Meta's invalidation flag on each access, so the same instance can become expired
  // later.
  override val isExpired: Boolean
    get() = metaNativeAdBase.isAdInvalidated

  override fun prepareForInteraction(
    clickableViews: List<View>,
    container: ViewGroup,
  ): Boolean {
    // Both impl branches unregister any previously-registered views before re-registering.
    if (!isCurrentAd()) {
      logger.e("prepareForInteraction failed: Meta native ad is no longer current")
      return false
    }
    // Any exception from the icon lookup or from Meta registration is caught and turned into
    // false, so callers only need to check the return value.
    return try {
      val iconImageView = resolveIconImageView(container, clickableViews)
      when (val nativeAd = metaNativeAdBase) {
        is NativeBannerAd -> {
          // NativeBannerAd has no MediaView, so a real icon ImageView is required to register.
          if (iconImageView == null) {
            logger.e(
              "NativeBannerAd requires an icon ImageView; got container ${container::class.java.name}. " +
                "Refusing to register against an unattached MediaView (tracking would silently no-op)."
            )
            return false
          }
          nativeAd.unregisterView()
          nativeAd.registerViewForInteraction(container, iconImageView, clickableViews)
        }
        is NativeAd -> {
          // NativeAd needs a body MediaView; the icon view may be null.
          val mediaViewToRegister = metaMediaView ?: run {
            logger.e(
              "NativeAd requires a body MediaView; metaMediaView was null. Refusing to register " +
                "against an unattached MediaView."
            )
            return false
          }
          nativeAd.unregisterView()
          nativeAd.registerViewForInteraction(container, mediaViewToRegister, iconImageView, clickableViews)
        }
        else -> {
          logger.e("Unknown NativeAdBase subtype: ${nativeAd::class.java.name}")
          return false
        }
      }
      // Reached only after one of the two known subtypes has registered; every refusal has already
      // returned false.
      true
    } catch (e: Exception) {
      logger.e("prepareForInteraction failed", e)
      false
    }
  }

  // Prefers the icon view of a CloudXNativeAdView container, otherwise the first ImageView
  // among the clickable views.
  private fun resolveIconImageView(container: ViewGroup, clickableViews: List<View>): ImageView? =
    (container as? CloudXNativeAdView)?.iconView
      ?: clickableViews.filterIsInstance<ImageView>().firstOrNull()
}
