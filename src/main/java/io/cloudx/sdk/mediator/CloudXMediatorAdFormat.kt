package io.cloudx.sdk.mediator

/**
 * Formats are compared as instances; the constants below are the only ones created here.
 */
interface CloudXMediatorAdFormat {

    companion object {

        /**
         * Ad format for interstitial ads.
         */
        @JvmStatic
        val INTERSTITIAL: CloudXMediatorAdFormat = of("interstitial")

        /**
         * Ad format for rewarded ads.
         */
        @JvmStatic
        val REWARDED: CloudXMediatorAdFormat = of("rewarded")

        /**
         * Ad format for app open ads.
         */
        @JvmStatic
        val APP_OPEN: CloudXMediatorAdFormat = of("app_open")

        /**
         * Maps an array of [CloudXMediatorAdFormat] to their string equivalents.
         *
         * @param formats The ad formats to map.
         * @return List of ad format names.
         */
        @JvmStatic
        fun names(vararg formats: CloudXMediatorAdFormat): ArrayList<String> {
            // Example: names(INTERSTITIAL, REWARDED) gives ["interstitial", "rewarded"], in
            // argument order.
            return ArrayList(formats.map { it.name })
        }

        /**
         * Each call creates a new anonymous instance, so equality is by identity; reuse the
         * constants rather than calling this again.
         */
        private fun of(name: String): CloudXMediatorAdFormat = object : CloudXMediatorAdFormat {
            override val name = name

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
