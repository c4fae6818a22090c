package io.cloudx.sdk.adapter

/**
 * Formats are compared as instances; the constants below are the only ones created here.
 * Adapters list the formats they serve under "supportedAdFormats" in their metadata extras.
 */
interface CloudXAdapterAdFormat {

    /**
     * Each constant is made once, when the companion is first used, and is the only instance with
     * its name.
     */
    companion object {

        /**
         * Ad format for banner ads.
         */
        @JvmStatic
        val BANNER: CloudXAdapterAdFormat = of("banner")

        /**
         * Ad format for MREC ads.
         */
        @JvmStatic
        val MREC: CloudXAdapterAdFormat = of("mrec")

        /**
         * Ad format for interstitial ads.
         */
        @JvmStatic
        val INTERSTITIAL: CloudXAdapterAdFormat = of("interstitial")

        /**
         * Ad format for rewarded ads.
         */
        @JvmStatic
        val REWARDED: CloudXAdapterAdFormat = of("rewarded")

        /**
         * Ad format for app open ads.
         */
        @JvmStatic
        val APP_OPEN: CloudXAdapterAdFormat = of("app_open")

        /**
         * Ad format for native ads.
         */
        @JvmStatic
        val NATIVE: CloudXAdapterAdFormat = of("native")

        /**
         * Ad format for native reel ads.
         */
        @JvmStatic
        val NATIVE_REEL: CloudXAdapterAdFormat = of("native_reel")

        /**
         * Ad format for native ads rendered in a banner slot.
         */
        @JvmStatic
        val NATIVE_BANNER: CloudXAdapterAdFormat = of("native_banner")

        /**
         * Ad format for native ads rendered in an MREC slot.
         */
        @JvmStatic
        val NATIVE_MREC: CloudXAdapterAdFormat = of("native_mrec")

        /**
         * Maps an array of [CloudXAdapterAdFormat] to their string equivalents.
         *
         * @param formats The ad formats to map.
         * @return List of ad format names.
         */
        @JvmStatic
        fun names(vararg formats: CloudXAdapterAdFormat): ArrayList<String> {
            // Keeps argument order, e.g. names(BANNER, MREC) gives [banner, mrec]; an ArrayList is
            // what Bundle.putStringArrayList takes for the metadata extras.
            return ArrayList(formats.map { it.name })
        }

        /**
         * Each call creates a new anonymous instance, so equality is by identity; reuse the
         * constants rather than calling this again.
         */
        private fun of(name: String): CloudXAdapterAdFormat = object : CloudXAdapterAdFormat {
            // The raw string, e.g. "native_banner" for NATIVE_BANNER; two formats with the same
            // name are still not equal.
            override val name = name

            // Logs show the raw name, e.g. "mrec".
            override fun toString() = name
        }
    }

    /**
     * Retrieves the name of the ad format.
     *
     * @return The raw name of the ad format.
     */
    val name: String
}
