package io.cloudx.sdk

import android.graphics.drawable.Drawable
import android.net.Uri

/**
 * Represents an image asset from a native advertisement.
 *
 * CloudXNativeAdImage provides access to image content in native ads, including
 * both drawable resources and URI references. The class may contain either a
 * drawable, a URI, or both, depending on how the ad content is delivered.
 *
 * @property drawable The drawable resource for the image, if available
 * @property uri The URI reference to the image, if available
 */
class CloudXNativeAdImage(
    val drawable: Drawable? = null,
    val uri: Uri? = null,
)
