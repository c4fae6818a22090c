package io.cloudx.sdk

/**
 * Identifies the ad platform that forwarded revenue data.
 *
 * @see CloudXRevenuePlatform.Companion.custom
 */
abstract class CloudXRevenuePlatform protected constructor() {

    /**
     * Identity of a platform is this string alone; equals, hashCode and toString all derive from
     * it.
     */
    abstract val name: String

    /**
     * Equality compares names case-sensitively, so custom("GAM") equals GAM but custom("gam") does
     * not.
     */
    override fun equals(other: Any?) = other is CloudXRevenuePlatform && other.name == name
    override fun hashCode() = name.hashCode()
    override fun toString() = name

    companion object {

        /**
         * Each constant is a distinct anonymous instance; compare with equals, not reference
         * identity, since custom can produce an equal object.
         */
        @JvmStatic val ADMOB: CloudXRevenuePlatform = of("AdMob")

        /** Google Ad Manager */
        @JvmStatic val GAM: CloudXRevenuePlatform = of("GAM")

        @JvmStatic val INMOBI: CloudXRevenuePlatform = of("InMobi")

        @JvmStatic val TOPON: CloudXRevenuePlatform = of("TopOn")

        /** Platform with a publisher-chosen name; surrounding whitespace is trimmed. */
        @JvmStatic
        fun custom(name: String): CloudXRevenuePlatform = of(name.trim())

        /**
         * Anonymous subclass keeps construction private to this file while callers can only obtain
         * instances through the constants or custom.
         */
        private fun of(name: String): CloudXRevenuePlatform = object : CloudXRevenuePlatform() {
            override val name = name
        }
    }
}
