// Plain stand-in for the InMobi SDK (not the real SDK), for building and running this project.
package com.inmobi.compliance

object InMobiPrivacyCompliance {
    @Volatile
    var doNotSell: Boolean? = null
        private set

    @JvmStatic
    fun setDoNotSell(value: Boolean) {
        doNotSell = value
    }
}
