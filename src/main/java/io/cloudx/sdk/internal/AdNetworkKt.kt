/*
 * Converts ad network names from bid data into AdNetwork values and back, and maps each network to
 * its adapter and SDK package prefixes. toAdNetwork turns a name into a network.
 * toBidRequestString goes the other way: every string it returns for a known network parses back
 * to the same network. Several spellings can map to one network, so a round trip may normalize the
 * name, e.g. "testbidder" becomes CloudX, then "cloudx". Each mapping is a when expression with no
 * else branch, so adding an AdNetwork variant fails to compile until every mapping handles it.
 */
package io.cloudx.sdk.internal

internal fun String.toAdNetwork(): AdNetwork {
    // Only one trailing "_native" is stripped, e.g. "meta_native" becomes "meta" and then Meta.
    // Matching is case-sensitive, which is why several networks list two spellings; "Meta" falls
    // through to Unknown.
    val s = removeSuffix("_native")
    return when (s) {
        "chartboost" -> AdNetwork.Chartboost
        "googleWaterfall" -> AdNetwork.GoogleWaterfall
        "testbidder", "cloudx" -> AdNetwork.CloudX
        "bidmachine", "bidMachine" -> AdNetwork.BidMachine
        "pubmatic", "pubMatic" -> AdNetwork.PubMatic
        "yandex" -> AdNetwork.Yandex
        "verve" -> AdNetwork.Verve
        "applovin" -> AdNetwork.AppLovin
        "bigo" -> AdNetwork.Bigo
        "inmobi" -> AdNetwork.InMobi
        "loopme", "loopMe" -> AdNetwork.LoopMe
        "pangle" -> AdNetwork.Pangle
        "unityAds" -> AdNetwork.UnityAds
        "vungle" -> AdNetwork.Vungle
        "cloudxdirect" -> AdNetwork.CloudX
        "mobileFuse", "mobilefuse" -> AdNetwork.MobileFuse
        "moloco" -> AdNetwork.Moloco
        "digitalturbine", "digitalTurbine" -> AdNetwork.DigitalTurbine
        "ixnedor" -> AdNetwork.Ixnedor
        "mintegral" -> AdNetwork.Mintegral
        "googleAdManager" -> AdNetwork.GoogleAdManager
        "taurusx" -> AdNetwork.TaurusX
        "meta" -> AdNetwork.Meta
        else -> {
            // Any stripped name with this prefix is treated as CloudX, e.g.
            // "cloudxdirect.x_native" becomes "cloudxdirect.x" and then CloudX.
            if (s.startsWith("cloudxdirect.")) {
                AdNetwork.CloudX
            } else {
                // Keeps the unstripped input, so "foo_native" gives Unknown("foo_native"), and
                // toBidRequestString returns "foo_native" unchanged.
                AdNetwork.Unknown(name = this)
            }
        }
    }
}

/**
 * Gives the package prefix of the network's adapter as "io.cloudx.adapter.<part>.", or null when
 * the network has no adapter part here, which includes CloudX.
 */
internal fun AdNetwork.toAdapterPackagePrefix(): String? {
    // Note: `null` result for CloudX and unknown ad networks.
    val packageNamePart = when (this) {
        is AdNetwork.Unknown -> null
        AdNetwork.Chartboost -> "chartboost"
        AdNetwork.Meta -> "meta"
        // Both Google networks share one adapter prefix, even though toBidRequestString keeps them
        // distinct.
        AdNetwork.GoogleWaterfall, AdNetwork.GoogleAdManager -> "googlewaterfall"
        AdNetwork.CloudX -> null
        AdNetwork.BidMachine -> "bidmachine"
        AdNetwork.PubMatic -> "pubmatic"
        AdNetwork.Yandex -> "yandex"
        AdNetwork.Verve -> "verve"
        AdNetwork.AppLovin -> "applovin"
        AdNetwork.Bigo -> "bigo"
        AdNetwork.InMobi -> "inmobi"
        AdNetwork.LoopMe -> "loopme"
        AdNetwork.Pangle -> "pangle"
        AdNetwork.UnityAds -> "unityads"
        AdNetwork.Vungle -> "vungle"
        AdNetwork.MobileFuse -> "mobilefuse"
        AdNetwork.Moloco -> "moloco"
        AdNetwork.DigitalTurbine -> "digitalturbine"
        AdNetwork.Ixnedor -> "ixnedor"
        AdNetwork.Mintegral -> "mintegral"
        AdNetwork.TaurusX -> "taurusx"
    }
    // For example, UnityAds gives "io.cloudx.adapter.unityads.", and the trailing dot closes the
    // package segment.
    return packageNamePart?.let { "io.cloudx.adapter.${it}." }
}

/**
 * Package prefix of the ad network's SDK; `null` for unknown ad networks.
 */
internal fun AdNetwork.sdkPackagePrefix(): String? {
    // Unlike the adapter prefix, CloudX gets a non-null value here, and GoogleWaterfall and
    // GoogleAdManager share the same SDK prefix.
    return when (this) {
        is AdNetwork.Unknown -> null
        AdNetwork.Chartboost -> "com.chartboost.sdk"
        AdNetwork.Meta -> "com.facebook.ads"
        AdNetwork.GoogleWaterfall -> "com.google.android.gms.ads"
        AdNetwork.CloudX -> "io.cloudx"
        AdNetwork.BidMachine -> "io.bidmachine"
        AdNetwork.PubMatic -> "com.pubmatic.sdk"
        AdNetwork.Yandex -> "com.yandex.mobile.ads"
        AdNetwork.Verve -> "net.pubnative.lite.sdk"
        AdNetwork.AppLovin -> "com.applovin"
        AdNetwork.Bigo -> "sg.bigo.ads"
        AdNetwork.InMobi -> "com.inmobi"
        AdNetwork.LoopMe -> "com.loopme"
        AdNetwork.Pangle -> "com.bytedance.sdk.openadsdk"
        AdNetwork.UnityAds -> "com.unity3d.ads"
        AdNetwork.Vungle -> "com.vungle.ads"
        AdNetwork.MobileFuse -> "com.mobilefuse.sdk"
        AdNetwork.Moloco -> "com.moloco.sdk"
        AdNetwork.DigitalTurbine -> "com.fyber.inneractive.sdk"
        AdNetwork.Ixnedor -> "com.ixnedor.sdk"
        AdNetwork.Mintegral -> "com.mbridge.msdk"
        AdNetwork.GoogleAdManager -> "com.google.android.gms.ads"
        AdNetwork.TaurusX -> "com.taurusx.tax"
    }
}

/**
 * Produces the name sent in bid requests. Unknown returns its stored name verbatim, while known
 * networks use the fixed spellings that toAdNetwork accepts.
 */
internal fun AdNetwork.toBidRequestString(): String {
    return when (this) {
        is AdNetwork.Unknown -> this.name
        AdNetwork.Chartboost -> "chartboost"
        AdNetwork.Meta -> "meta"
        AdNetwork.GoogleWaterfall -> "googleWaterfall"
        AdNetwork.CloudX -> "cloudx"
        AdNetwork.BidMachine -> "bidmachine"
        AdNetwork.PubMatic -> "pubmatic"
        AdNetwork.Yandex -> "yandex"
        AdNetwork.Verve -> "verve"
        AdNetwork.AppLovin -> "applovin"
        AdNetwork.Bigo -> "bigo"
        AdNetwork.InMobi -> "inmobi"
        AdNetwork.LoopMe -> "loopme"
        AdNetwork.Pangle -> "pangle"
        AdNetwork.UnityAds -> "unityAds"
        AdNetwork.Vungle -> "vungle"
        AdNetwork.MobileFuse -> "mobilefuse"
        AdNetwork.Moloco -> "moloco"
        AdNetwork.DigitalTurbine -> "digitalTurbine"
        AdNetwork.Ixnedor -> "ixnedor"
        AdNetwork.Mintegral -> "mintegral"
        AdNetwork.GoogleAdManager -> "googleAdManager"
        AdNetwork.TaurusX -> "taurusx"
    }
}
