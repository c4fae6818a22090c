/*
 * Maps a CloudX banner size to a Bigo AdSize by exact width and height match; any other size gives
 * null.
 */
package io.cloudx.adapter.bigo

import io.cloudx.sdk.adapter.CloudXAdViewSize

import sg.bigo.ads.api.AdSize

fun CloudXAdViewSize.toBigoAdSize(): AdSize? {
    return when {
        w == CloudXAdViewSize.standard.w && h == CloudXAdViewSize.standard.h -> AdSize.BANNER
        w == CloudXAdViewSize.MREC.w && h == CloudXAdViewSize.MREC.h -> AdSize.MEDIUM_RECTANGLE
        else -> null
    }
}
