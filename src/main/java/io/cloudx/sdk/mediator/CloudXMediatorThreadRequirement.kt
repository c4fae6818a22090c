/*
 * Names the thread a mediator's init, load or show call must run on. Three shared constants are
 * built by a private factory, and the default mediator properties use MAIN.
 */
package io.cloudx.sdk.mediator

interface CloudXMediatorThreadRequirement {

    companion object {

        @JvmStatic
        val MAIN: CloudXMediatorThreadRequirement = of("MAIN")

        @JvmStatic
        val BACKGROUND: CloudXMediatorThreadRequirement = of("BACKGROUND")

        @JvmStatic
        val ANY: CloudXMediatorThreadRequirement = of("ANY")

        /**
         * The anonymous objects define no equals, so a value matches a constant only when it is
         * that same instance; toString gives the name.
         */
        private fun of(name: String): CloudXMediatorThreadRequirement = object : CloudXMediatorThreadRequirement {
            override fun toString() = name
        }
    }
}
