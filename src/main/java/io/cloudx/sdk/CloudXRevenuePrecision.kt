/*
 * Defines an open set of revenue precision values whose identity is the name string alone.
 * Equality, hashing and toString all use name, and the four shared constants are anonymous
 * subclasses built by of.
 */
package io.cloudx.sdk

/**
 * Describes how the revenue value in [CloudXRevenueData] was derived.
 */
abstract class CloudXRevenuePrecision protected constructor() {

    abstract val name: String

    /**
     * Any subclass instance whose name is "exact" equals EXACT, even when it is a different
     * object.
     */
    override fun equals(other: Any?) = other is CloudXRevenuePrecision && other.name == name
    override fun hashCode() = name.hashCode()
    override fun toString() = name

    companion object {

        @JvmStatic val EXACT: CloudXRevenuePrecision = of("exact")

        @JvmStatic val ESTIMATED: CloudXRevenuePrecision = of("estimated")

        @JvmStatic val PUBLISHER_DEFINED: CloudXRevenuePrecision = of("publisher_defined")

        @JvmStatic val UNDEFINED: CloudXRevenuePrecision = of("undefined")

        /**
         * Each call makes a new anonymous instance, so the constants rely on name-based equals,
         * not identity.
         */
        private fun of(name: String): CloudXRevenuePrecision = object : CloudXRevenuePrecision() {
            override val name = name
        }
    }
}
