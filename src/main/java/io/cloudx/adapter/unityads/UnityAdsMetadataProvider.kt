/*
 * Version strings for this adapter and the Unity Ads SDK.
 */
package io.cloudx.adapter.unityads

internal const val AdapterVersion = "4.20.1.0"

internal const val UnityAdsSdkVersion = "4.20.1"
