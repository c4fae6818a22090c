package io.cloudx.sdk.internal.privacy

/**
 * Storage keys for the TCF consent string and the gdprApplies flag.
 */
const val IABTCF_TCString = "IABTCF_TCString"
const val IABTCF_gdprApplies = "IABTCF_gdprApplies"
