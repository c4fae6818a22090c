// Plain stand-in for the Pangle SDK (not the real SDK), for building and running this project.
package com.bytedance.sdk.openadsdk.api.bidding

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize

class PAGBiddingRequest {
    var adxId: String? = null
    var slotId: String? = null
    var bannerSize: PAGBannerSize? = null
}
