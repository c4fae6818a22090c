/*
 * Holds the adapter version and the Bigo SDK version it pairs with.
 */
package io.cloudx.adapter.bigo

const val AdapterVersion: String = "6.0.1.0"
const val BigoSdkVersion: String = "6.0.1"
