package io.cloudx.sdk.adapter

import android.os.Bundle

/**
 * Inputs of updatePrivacySettings; the extras match those given to initialize and provideExtras.
 */
interface CloudXAdapterPrivacyParams : CloudXAdapterParams {

    /**
     * Current privacy values passed to updatePrivacySettings.
     */
    val settings: CloudXAdapterPrivacySettings

    /**
     * Additional (runtime) data
     */
    val localExtras: Map<String, Any>

    /**
     * Network settings from the server config (app id, placement id, ...).
     */
    val serverExtras: Bundle
}
