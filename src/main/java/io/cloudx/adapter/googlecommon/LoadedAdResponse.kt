package io.cloudx.adapter.googlecommon

/**
 * Response details of a loaded ad, including the mediation winner.
 */
interface LoadedAdResponse {
    val adUnitId: String?
    val winnerSourceName: String?
    val winnerInstanceName: String?
    val mediationGroupName: String?
    val creativeId: String?
    val responseId: String?

    companion object {
        /**
         * Shared instance with every field `null`.
         */
        val EMPTY: LoadedAdResponse = object : LoadedAdResponse {
            // Every field is null, so callers that read EMPTY must cope with null values.
            override val adUnitId: String? = null
            override val winnerSourceName: String? = null
            override val winnerInstanceName: String? = null
            override val mediationGroupName: String? = null
            override val creativeId: String? = null
            override val responseId: String? = null
        }
    }
}
