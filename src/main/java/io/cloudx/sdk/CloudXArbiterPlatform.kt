package io.cloudx.sdk

/**
 * Platform that contributed a [CloudXArbiterBid] or won a [CloudXArbiterResult].
 *
 * Names are upper case (for example "ADMOB"); a platform the SDK does not know is carried under
 * the name the arbiter service returned.
 */
abstract class CloudXArbiterPlatform internal constructor() {

    /**
     * Identity of a platform is this string alone; equals, hashCode and toString all derive from
     * it.
     */
    abstract val name: String

    /**
     * Platforms built separately are equal when their names match, so an ADMOB name returned by
     * the service equals ADMOB.
     */
    override fun equals(other: Any?) = other is CloudXArbiterPlatform && other.name == name
    override fun hashCode() = name.hashCode()
    override fun toString() = name

    companion object {

        /** This SDK's own auction. */
        @JvmStatic val CLOUDX: CloudXArbiterPlatform = of("CLOUDX")

        @JvmStatic val LEVELPLAY: CloudXArbiterPlatform = of("LEVELPLAY")

        @JvmStatic val PUBMATIC: CloudXArbiterPlatform = of("PUBMATIC")

        @JvmStatic val ADMOB: CloudXArbiterPlatform = of("ADMOB")

        /** Google Ad Manager */
        @JvmStatic val GAM: CloudXArbiterPlatform = of("GAM")

        /** Platform with a publisher-chosen name, see [CloudXArbiterBid.custom]. */
        @JvmStatic val CUSTOM: CloudXArbiterPlatform = of("CUSTOM")

        /** No bid won. */
        @JvmStatic val NONE: CloudXArbiterPlatform = of("NONE")

        /**
         * Each call makes a new instance; only equality by name lets these stand in for one
         * another.
         */
        private fun of(name: String): CloudXArbiterPlatform = object : CloudXArbiterPlatform() {
            override val name = name
        }
    }
}
