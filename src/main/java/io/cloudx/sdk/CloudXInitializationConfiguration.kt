package io.cloudx.sdk

/**
 * Settings passed to [CloudX.initialize]: the app key and, for plugin integrations such as Unity,
 * the plugin version.
 *
 * Build via [CloudXInitializationConfiguration.builder].
 */
class CloudXInitializationConfiguration private constructor(
    val appKey: String,
    val pluginVersion: String?,
) {

    /**
     * The app key is fixed at construction; the plugin version starts null and stays null unless
     * [setPluginVersion] is called.
     */
    class Builder(private val appKey: String) {

        private var pluginVersion: String? = null

        /** Version of the plugin wrapping the SDK, e.g. the Unity plugin. */
        fun setPluginVersion(pluginVersion: String?) = apply { this.pluginVersion = pluginVersion }

        /**
         * Strings are immutable and captured at build time, so changing the builder afterwards
         * leaves configurations already built unchanged.
         */
        fun build(): CloudXInitializationConfiguration =
            CloudXInitializationConfiguration(appKey, pluginVersion)
    }

    companion object {

        /**
         * The app key is required up front; the builder offers no way to change it later.
         */
        @JvmStatic
        fun builder(appKey: String): Builder = Builder(appKey)
    }
}
