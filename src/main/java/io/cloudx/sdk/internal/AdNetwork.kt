/*
 * Defines a closed set of ad networks, each holding a display name in networkName. The companion's
 * entries lists the 22 named data objects in a fixed order. Unknown wraps any other name, and two
 * Unknowns with the same name are equal.
 */
package io.cloudx.sdk.internal

/**
 * Ad networks known to the SDK, each with its [networkName].
 */
internal sealed class AdNetwork(val networkName: String) {

    companion object {
        /**
         * The lazy list is built on first read, not while AdNetwork is still initializing, when
         * these object references could still be null on the JVM.
         */
        val entries: List<AdNetwork> by lazy {
            listOf(
                AppLovin,
                BidMachine,
                Bigo,
                Chartboost,
                CloudX,
                DigitalTurbine,
                GoogleAdManager,
                GoogleWaterfall,
                InMobi,
                LoopMe,
                Ixnedor,
                Meta,
                Mintegral,
                MobileFuse,
                Moloco,
                Pangle,
                PubMatic,
                TaurusX,
                UnityAds,
                Verve,
                Vungle,
                Yandex,
            )
        }
    }

    data object AppLovin : AdNetwork("AppLovin")

    data object BidMachine : AdNetwork("BidMachine")

    /**
     * The display name differs from the object's name here: toString gives "Bigo" but networkName
     * is "Bigo Ads".
     */
    data object Bigo : AdNetwork("Bigo Ads")

    data object Chartboost : AdNetwork("Chartboost")

    data object CloudX : AdNetwork("CloudX")

    /**
     * Any match on networkName needs the spaced form "Digital Turbine".
     */
    data object DigitalTurbine : AdNetwork("Digital Turbine")

    data object GoogleAdManager : AdNetwork("Google Ad Manager")

    data object GoogleWaterfall : AdNetwork("Google Waterfall")

    data object InMobi : AdNetwork("InMobi")

    data object LoopMe : AdNetwork("LoopMe")

    data object Ixnedor : AdNetwork("Ixnedor")

    data object Meta : AdNetwork("Meta")

    data object Mintegral : AdNetwork("Mintegral")

    data object MobileFuse : AdNetwork("MobileFuse")

    data object Moloco : AdNetwork("Moloco")

    data object Pangle : AdNetwork("Pangle")

    data object PubMatic : AdNetwork("PubMatic")

    data object TaurusX : AdNetwork("TaurusX")

    data object UnityAds : AdNetwork("Unity Ads")

    data object Verve : AdNetwork("Verve")

    data object Vungle : AdNetwork("Vungle")

    data object Yandex : AdNetwork("Yandex")

    // Not part of [entries]; carries a name that matches no known network.
    data class Unknown(val name: String) : AdNetwork(name)
}
