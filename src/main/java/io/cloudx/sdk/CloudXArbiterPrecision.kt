package io.cloudx.sdk

/**
 * Describes how the revenue value of a [CustomBid] was derived.
 */
abstract class CloudXArbiterPrecision protected constructor() {

    /**
     * Equality and hashing use only this lowercase name.
     */
    abstract val name: String

    override fun equals(other: Any?) = other is CloudXArbiterPrecision && other.name == name
    override fun hashCode() = name.hashCode()
    override fun toString() = name

    companion object {

        @JvmStatic val EXACT: CloudXArbiterPrecision = create("exact")

        @JvmStatic val ESTIMATED: CloudXArbiterPrecision = create("estimated")

        @JvmStatic val PUBLISHER_DEFINED: CloudXArbiterPrecision = create("publisher_defined")

        @JvmStatic val UNDEFINED: CloudXArbiterPrecision = create("undefined")

        /**
         * of() searches only this list, so a new precision that is left out of it is rejected by
         * name.
         */
        private val ALL = listOf(EXACT, ESTIMATED, PUBLISHER_DEFINED, UNDEFINED)

        /**
         * Returns the precision with the given name, ignoring case and surrounding whitespace.
         *
         * @throws IllegalArgumentException if [name] is not one of the four precisions.
         */
        @JvmStatic
        fun of(name: String): CloudXArbiterPrecision {
            // " Exact " becomes "exact" and matches EXACT; an unknown or empty name throws.
            val key = name.trim().lowercase()
            return requireNotNull(ALL.firstOrNull { it.name == key }) {
                "Unknown arbiter precision: $name"
            }
        }

        /**
         * The constructor is protected, so an outside subclass whose name matches a built-in one
         * is equal to it.
         */
        private fun create(name: String): CloudXArbiterPrecision = object : CloudXArbiterPrecision() {
            override val name = name
        }
    }
}
