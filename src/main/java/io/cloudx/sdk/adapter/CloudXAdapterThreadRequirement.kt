/*
 * Thread requirements are compared by identity, because each is an anonymous object without an
 * equals override; toString returns its name.
 */
package io.cloudx.sdk.adapter

interface CloudXAdapterThreadRequirement {

    companion object {

        @JvmStatic
        val MAIN: CloudXAdapterThreadRequirement = of("MAIN")

        @JvmStatic
        val BACKGROUND: CloudXAdapterThreadRequirement = of("BACKGROUND")

        @JvmStatic
        val ANY: CloudXAdapterThreadRequirement = of("ANY")

        /**
         * Private, so no instances exist besides these three.
         */
        private fun of(name: String): CloudXAdapterThreadRequirement = object : CloudXAdapterThreadRequirement {
            override fun toString() = name
        }
    }
}
