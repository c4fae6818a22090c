package io.cloudx.adapter.moloco

/**
 * The leading part matches MolocoSdkVersion, with one extra adapter digit.
 */
const val AdapterVersion = "4.12.0.0"

/**
 * NOTE: Update this constant when SDK version changes
 */
const val MolocoSdkVersion = "4.12.0"
