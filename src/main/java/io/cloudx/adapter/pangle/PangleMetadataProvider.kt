/*
 * Holds version strings for this adapter and the Pangle SDK.
 */
package io.cloudx.adapter.pangle

/**
 * Adapter metadata.
 */
internal const val AdapterVersion = "8.3.0.3.0"
internal const val PangleSdkVersion = "8.3.0.3"
