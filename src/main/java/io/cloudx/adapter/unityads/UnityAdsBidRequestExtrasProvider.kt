/*
 * Maps a CloudX ad format to a Unity Ads AdFormat by name: BANNER and MREC both become BANNER, and
 * unknown formats become UNSPECIFIED.
 */
package io.cloudx.adapter.unityads

import com.unity3d.ads.AdFormat
import io.cloudx.sdk.CloudXAdFormat

internal fun CloudXAdFormat.toUnityAdFormat(): AdFormat =
    when (name) {
        CloudXAdFormat.BANNER.name -> AdFormat.BANNER
        CloudXAdFormat.MREC.name -> AdFormat.BANNER
        CloudXAdFormat.INTERSTITIAL.name -> AdFormat.INTERSTITIAL
        CloudXAdFormat.REWARDED.name -> AdFormat.REWARDED
        else -> AdFormat.UNSPECIFIED
    }
