package io.cloudx.adapter.vungle

/**
 * Metadata constants for the Vungle adapter implementation.
 * Contains version information for both the adapter and SDK components.
 */

/** Adapter version constant */
const val AdapterVersion = "7.7.7.0"

/** Vungle SDK version constant */
const val VungleSdkVersion = "7.7.7"
