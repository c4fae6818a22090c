package io.cloudx.sdk

import android.annotation.SuppressLint
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

/**
 * Creates a new native ad view binder with the specified configuration.
 *
 * This constructor is private, use [Builder] to create instances of this class.
 *
 * @property layoutResourceId Resource ID for the layout of a custom ad view
 * @property titleTextViewId ID for the ad headline text view
 * @property bodyTextViewId ID for the ad body text view
 * @property callToActionButtonId ID for the ad CTA view
 * @property iconImageViewId ID for the ad icon image view
 * @property mediaContentViewGroupId ID for the view to display the ad media content
 * @property optionsContentViewGroupId ID for the view to display the ad's options
 * @property advertiserTextViewId ID for the advertiser name text view
 * @property starRatingContentViewGroupId ID for the star rating view
 */
class CloudXNativeAdViewBinder @SuppressLint("ResourceType") private constructor(
    @LayoutRes val layoutResourceId: Int,
    @IdRes val titleTextViewId: Int,
    @IdRes val bodyTextViewId: Int,
    @IdRes val callToActionButtonId: Int,
    @IdRes val iconImageViewId: Int,
    @IdRes val mediaContentViewGroupId: Int,
    @IdRes val optionsContentViewGroupId: Int,
    @IdRes val advertiserTextViewId: Int,
    @IdRes val starRatingContentViewGroupId: Int,
) {

    /**
     * Builder for constructing [CloudXNativeAdViewBinder] instances.
     *
     * @property layoutResourceId Resource ID for the layout of a custom ad view
     */
    class Builder(@LayoutRes private val layoutResourceId: Int) {
        @IdRes
        private var titleTextViewId: Int = 0

        @IdRes
        private var bodyTextViewId: Int = 0

        @IdRes
        private var callToActionButtonId: Int = 0

        @IdRes
        private var iconImageViewId: Int = 0

        @IdRes
        private var mediaContentViewGroupId: Int = 0

        @IdRes
        private var optionsContentViewGroupId: Int = 0

        @IdRes
        private var advertiserTextViewId: Int = 0

        @IdRes
        private var starRatingContentViewGroupId: Int = 0

        /**
         * Sets the ID for the headline text view.
         *
         * @param titleTextViewId The resource ID for the headline text view
         * @return This Builder instance for method chaining
         */
        fun setTitleTextViewId(@IdRes titleTextViewId: Int): Builder {
            // Must resolve to a TextView, or titleView stays null. A later call overwrites an
            // earlier one, and passing 0 clears the id.
            this.titleTextViewId = titleTextViewId
            // Returning the same Builder lets calls chain. build may be called again later, and
            // each call copies the values current at that moment.
            return this
        }

        /**
         * Sets the ID for the description text view.
         *
         * @param bodyTextViewId The resource ID for the body text view
         * @return This Builder instance for method chaining
         */
        fun setBodyTextViewId(@IdRes bodyTextViewId: Int): Builder {
            // Must resolve to a TextView, or bodyView stays null.
            this.bodyTextViewId = bodyTextViewId
            return this
        }

        /**
         * Sets the ID for the call-to-action button.
         *
         * @param callToActionButtonId The resource ID for the CTA view
         * @return This Builder instance for method chaining
         */
        fun setCallToActionButtonId(@IdRes callToActionButtonId: Int): Builder {
            // Any View type is accepted, but only a TextView has its text cleared on reuse.
            this.callToActionButtonId = callToActionButtonId
            return this
        }

        /**
         * Sets the ID for the ad icon image view.
         *
         * @param iconImageViewId The resource ID for the icon image view
         * @return This Builder instance for method chaining
         */
        fun setIconImageViewId(@IdRes iconImageViewId: Int): Builder {
            // Must resolve to an ImageView, or iconView stays null.
            this.iconImageViewId = iconImageViewId
            return this
        }

        /**
         * Sets the ID for the media content view group.
         *
         * @param mediaContentViewGroupId The resource ID for the media content view group
         * @return This Builder instance for method chaining
         */
        fun setMediaContentViewGroupId(@IdRes mediaContentViewGroupId: Int): Builder {
            // Must resolve to a ViewGroup, because its children are removed when the view is
            // prepared for reuse.
            this.mediaContentViewGroupId = mediaContentViewGroupId
            return this
        }

        /**
         * Sets the ID for the ad options view group.
         *
         * @param optionsContentViewGroupId The resource ID for the options content view group
         * @return This Builder instance for method chaining
         */
        fun setOptionsContentViewGroupId(@IdRes optionsContentViewGroupId: Int): Builder {
            // Must resolve to a ViewGroup, and its children are removed on reuse like the media
            // group.
            this.optionsContentViewGroupId = optionsContentViewGroupId
            return this
        }

        /**
         * Sets the ID for the advertiser text view.
         *
         * @param advertiserTextViewId The resource ID for the advertiser text view
         * @return This Builder instance for method chaining
         */
        fun setAdvertiserTextViewId(@IdRes advertiserTextViewId: Int): Builder {
            // Must resolve to a TextView, or advertiserView stays null.
            this.advertiserTextViewId = advertiserTextViewId
            return this
        }

        /**
         * Sets the ID for the star rating view group.
         *
         * @param starRatingContentViewGroupId The resource ID for the star rating content view group
         * @return This Builder instance for method chaining
         */
        fun setStarRatingContentViewGroupId(@IdRes starRatingContentViewGroupId: Int): Builder {
            // This is a ViewGroup container rather than a TextView, and its children are removed
            // on reuse.
            this.starRatingContentViewGroupId = starRatingContentViewGroupId
            return this
        }

        /**
         * Creates a [CloudXNativeAdViewBinder] with the specified configuration.
         *
         * @return A new [CloudXNativeAdViewBinder] instance
         */
        fun build(): CloudXNativeAdViewBinder = CloudXNativeAdViewBinder(
            layoutResourceId = layoutResourceId,
            titleTextViewId = titleTextViewId,
            bodyTextViewId = bodyTextViewId,
            callToActionButtonId = callToActionButtonId,
            iconImageViewId = iconImageViewId,
            mediaContentViewGroupId = mediaContentViewGroupId,
            optionsContentViewGroupId = optionsContentViewGroupId,
            advertiserTextViewId = advertiserTextViewId,
            starRatingContentViewGroupId = starRatingContentViewGroupId,
        )
    }
}
