package io.cloudx.sdk

/**
 * Input of [CloudX.arbiter]: the bids competing for one impression.
 *
 * Build via [CloudXArbiterConfiguration.builder].
 */
class CloudXArbiterConfiguration private constructor(
    val bids: List<CloudXArbiterBid>,
) {

    /**
     * The bids are copied at construction, so later changes to the caller's list do not reach
     * the configuration.
     */
    class Builder(bids: List<CloudXArbiterBid>) {

        private val bids: List<CloudXArbiterBid> = bids.toList()

        /**
         * Every build returns a new configuration that shares the list copied by the builder.
         */
        fun build(): CloudXArbiterConfiguration = CloudXArbiterConfiguration(bids)
    }

    companion object {

        @JvmStatic
        fun builder(bids: List<CloudXArbiterBid>): Builder = Builder(bids)
    }
}
