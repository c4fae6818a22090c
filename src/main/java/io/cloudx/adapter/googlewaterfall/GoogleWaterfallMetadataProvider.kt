/*
 * Version constants; AdapterVersion appends ".0" to the Google SDK version.
 */
package io.cloudx.adapter.googlewaterfall

const val GoogleAdsSdkVersion = "25.4.0"

const val AdapterVersion = "$GoogleAdsSdkVersion.0"
