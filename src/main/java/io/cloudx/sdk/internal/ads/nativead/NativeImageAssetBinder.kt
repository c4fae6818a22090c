package io.cloudx.sdk.internal.ads.nativead

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.DisplayMetrics
import android.widget.ImageView
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.R
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withMainContext
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Binds a single native ad image asset into an [ImageView].
 *
 * Given a non-null [ImageView] and a [CloudXNativeAdImage] holding either a decoded
 * [android.graphics.drawable.Drawable] (set directly via [ImageView.setImageDrawable]) or a local
 * [android.net.Uri], this class displays the asset and returns `true`. A `null` view, a `null`
 * image, or a non-local Uri has nothing to present — any pending Uri reference on the view is
 * cleared and `false` is returned.
 *
 * A local [android.net.Uri] is decoded via [BitmapFactory] with `inJustDecodeBounds` and
 * `inSampleSize` so that only the pixels needed for the view's size (or the smallest display
 * dimension before layout) are kept.
 *
 * Threading: the decode runs on an IO scope and the resulting bitmap is applied on the main thread
 * via [io.cloudx.sdk.internal.util.withMainContext], only after confirming the view still
 * references the same Uri through its view tag.
 */
internal object NativeImageAssetBinder {

    // IO scope for off-main-thread bitmap decoding.
    private val scope: CoroutineScope = ThreadUtils.createIOScope("NativeImageAssetBinder")

    /**
     * Binds [image] into [imageView].
     *
     * A drawable is applied immediately. A local Uri is recorded in a view tag and decoded
     * asynchronously, deferred via [android.view.View.post] when the view has not been laid out
     * yet; a later rebind replaces the tag so a stale decode result is not applied. Returns `true`
     * when presentation is started or scheduled, `false` when no asset is bound.
     *
     * Threading: view calls made here are main-thread-only, so callers are expected to invoke this
     * from the main thread. The decode work is off-loaded to the IO [scope], and the final
     * [ImageView.setImageBitmap] is marshalled back to the main thread.
     */
    fun bind(imageView: ImageView?, image: CloudXNativeAdImage?): Boolean {
        // Every path that does not start a new decode clears the tag. Otherwise a decode still in
        // flight for an earlier Uri would pass its tag check and overwrite the new content.
        if (imageView == null) return false
        if (image == null) {
            clearPendingUri(imageView)
            return false
        }
        val drawable = image.drawable
        if (drawable != null) {
            clearPendingUri(imageView)
            imageView.setImageDrawable(drawable)
            return true
        }
        val uri = image.uri
        if (uri == null) {
            clearPendingUri(imageView)
            return false
        }
        if (!isLocalUri(uri)) {
            clearPendingUri(imageView)
            return false
        }
        // The tag must be set before the decode is scheduled, because the main-thread check
        // compares against it when the bitmap arrives.
        imageView.setTag(R.id.cloudx_native_image_asset_uri, uri)
        setAndDownscaleImageUri(imageView, uri)
        return true
    }

    /**
     * A field is renderable for native declarative image assets only when it resolves to a local
     * `file://` Uri (scheme `file` or no scheme, i.e. an absolute path). Network (`http`/`https`)
     * and `content://` Uris are out of scope and rejected.
     */
    internal fun isLocalUri(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.US)
        return when {
            // A schemeless Uri is accepted only as an absolute path, e.g. "/data/x.png". A
            // relative "x.png" is rejected.
            scheme.isNullOrEmpty() -> uri.path?.startsWith("/") == true // no scheme -> local path
            scheme == "file" -> true
            else -> false
        }
    }

    /**
     * Sets [imageView] to [uri] and downscales it to fit its current bounds, or defers both steps
     * until after first layout. The result is only applied while the view's tag still holds [uri],
     * so a rebind with a different [uri] keeps a stale result from being shown.
     *
     * Must be called on the main thread: [android.view.View.getWidth]/[android.view.View.getHeight]
     * and [android.view.View.post] are main-thread-only.
     */
    private fun setAndDownscaleImageUri(imageView: ImageView, uri: Uri) {
        // Both dimensions must be positive. A view with width only still waits for layout so
        // sampling uses real bounds.
        if (imageView.height > 0 && imageView.width > 0) {
            setAndDownscaleBitmap(imageView, uri)
        } else {
            // post runs after the pending layout pass, but if the view is still zero-sized then,
            // targetSizeFor falls back to display metrics.
            imageView.post {
                setAndDownscaleBitmap(imageView, uri)
            }
        }
    }

    /**
     * Reads [imageView]'s target size, then offloads bitmap decode to the IO [scope] and applies
     * the resulting bitmap on the main thread.
     *
     * The target size is computed here, before the coroutine is launched, so it reflects the
     * bounds at this moment. Only the file reads and decoding happen off the main thread.
     */
    private fun setAndDownscaleBitmap(imageView: ImageView, uri: Uri) {
        // A file Uri with no path has nothing to decode. The tag stays set, but no bitmap is ever
        // applied.
        val path = uri.path ?: return
        val (targetWidth, targetHeight) = targetSizeFor(imageView)
        scope.launch {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true // a light pass over the file to read the width and height
            }
            // With inJustDecodeBounds this returns null and fills only outWidth/outHeight. An
            // unreadable file leaves them at -1, which yields a sample size of 1.
            BitmapFactory.decodeFile(path, options)
            options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, targetWidth, targetHeight)
            options.inJustDecodeBounds = false
            val bitmap = BitmapFactory.decodeFile(path, options)
            withMainContext {
                // The decode may return null for a missing or corrupt file. The view then keeps
                // whatever it showed before.
                if (bitmap != null && imageView.getTag(R.id.cloudx_native_image_asset_uri) == uri) {
                    imageView.setImageBitmap(bitmap)
                }
            }
        }
    }

    /** Clears any previously bound local image reference when clearing or rebinding. */
    private fun clearPendingUri(imageView: ImageView) {
        imageView.setTag(R.id.cloudx_native_image_asset_uri, null)
    }

    /**
     * Calculates a [BitmapFactory.Options.inSampleSize] value for the given image and target sizes.
     *
     * @param imageWidth - raw image width
     * @param imageHeight - raw image height
     * @param targetWidth - required width
     * @param targetHeight - required height
     *
     * @return the largest power of 2 that keeps at least one sampled dimension no smaller than its
     * target, or 1 when the image already fits
     */
    fun calculateInSampleSize(
        imageWidth: Int,
        imageHeight: Int,
        targetWidth: Int,
        targetHeight: Int
    ): Int {
        // If the target is 0 or negative, the loop below would never end. Callers rely on
        // targetSizeFor returning positive sizes.
        if (imageHeight <= targetHeight && imageWidth <= targetWidth) return 1

        var inSampleSize = 1
        // Keeps doubling while either halved dimension still meets its target. For example,
        // 4000x3000 into 500x500 gives 4 (1000x750), because 8 would give 500x375 and the width
        // still meets 500.
        while (imageHeight / (inSampleSize * 2) >= targetHeight ||
            imageWidth / (inSampleSize * 2) >= targetWidth
        ) {
            inSampleSize *= 2
        }

        return inSampleSize
    }

    /**
     * Resolves the render size used for sampling. Prefers the current [android.view.View.getWidth] /
     * [android.view.View.getHeight] and otherwise the smallest display dimension when the view has
     * not been measured yet. Width and height start at 0, so a non-positive value means "not yet
     * laid out" and the display-metrics fallback applies.
     */
    private fun targetSizeFor(imageView: ImageView): Pair<Int, Int> {
        val width = imageView.width
        val height = imageView.height
        if (width > 0 && height > 0) return width to height
        val metrics: DisplayMetrics = imageView.resources.displayMetrics
        // A zero-sized display would otherwise give a zero target. 1 keeps calculateInSampleSize
        // terminating.
        val fallback = minOf(metrics.widthPixels, metrics.heightPixels).takeIf { it > 0 } ?: 1
        return fallback to fallback
    }
}
