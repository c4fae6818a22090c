package io.cloudx.sdk

interface CloudXAdFormat {
    companion object {
        /**
         * Each call builds a new anonymous instance, so two formats with the same name are not
         * equal; compare the companion constants by identity or compare names.
         */
        private fun of(name: String): CloudXAdFormat = object : CloudXAdFormat {
            override val name: String = name
            override fun toString(): String = name
        }

        // Banner
        @JvmStatic
        val BANNER = of("BANNER")

        // MREC (Medium Rectangle)
        @JvmStatic
        val MREC = of("MREC")

        // Interstitial
        @JvmStatic
        val INTERSTITIAL = of("INTERSTITIAL")

        // Rewarded
        @JvmStatic
        val REWARDED = of("REWARDED")

        // Native
        @JvmStatic
        val NATIVE = of("NATIVE")

        // App Open
        @JvmStatic
        val APP_OPEN = of("APP_OPEN")
    }

    /**
     * CloudXAdFormat is an interface to represent different ad format types.
     * The actual format is determined by the name.
     */
    val name: String
}
