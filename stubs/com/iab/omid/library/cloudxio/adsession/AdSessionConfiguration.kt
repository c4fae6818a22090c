// Plain stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.cloudxio), not the real SDK,
// for building and running this project. Only the members this project calls are present.
package com.iab.omid.library.cloudxio.adsession

/** Which kind of creative a session measures and who reports its events. */
class AdSessionConfiguration private constructor(
    val creativeType: CreativeType,
    val impressionType: ImpressionType,
    val impressionOwner: Owner,
    val mediaEventsOwner: Owner,
    val isolateVerificationScripts: Boolean,
) {
    companion object {
        @JvmStatic
        fun createAdSessionConfiguration(
            creativeType: CreativeType,
            impressionType: ImpressionType,
            impressionOwner: Owner,
            mediaEventsOwner: Owner,
            isolateVerificationScripts: Boolean,
        ): AdSessionConfiguration {
            // Unlike the OM SDK, DEFINED_BY_JAVASCRIPT types pass here with a NATIVE impression
            // owner.
            require(impressionOwner != Owner.NONE) { "Impression owner is none" }
            return AdSessionConfiguration(
                creativeType,
                impressionType,
                impressionOwner,
                mediaEventsOwner,
                isolateVerificationScripts,
            )
        }
    }
}
