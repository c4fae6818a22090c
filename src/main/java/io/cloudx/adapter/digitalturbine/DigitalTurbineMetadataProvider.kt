package io.cloudx.adapter.digitalturbine

/**
 * The first three parts match DigitalTurbineSdkVersion, and the last part numbers adapter releases
 * for that SDK.
 */
const val AdapterVersion = "8.4.7.1"
const val DigitalTurbineSdkVersion = "8.4.7"

/**
 * Name under which the adapter identifies the mediation layer to the DT SDK.
 */
internal const val mediationIdentifier = "cloudx"
