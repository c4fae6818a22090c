package io.cloudx.adapter.mintegral

// Mintegral Adapter Version.
internal const val AdapterVersion = "17.1.71.1"

/**
 * Mintegral SDK version.
 */
internal const val MintegralSdkVersion = "17.1.71"
