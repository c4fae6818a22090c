/*
 * Caches bid-token extras per ad network and stamps each with the time provider's elapsed realtime
 * when stored. Keys drop the ad unit id or format when the network's token scope does not use
 * them. takeWithState removes the entry on every lookup, so each token is handed out at most once.
 * It returns the extras only while the entry's age is below the network's max age. hasFresh and
 * peekState read without removing.
 */
package io.cloudx.sdk.internal.bid

import android.os.Bundle

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.common.service.TimeProviderService

import java.util.concurrent.ConcurrentHashMap

internal class BidTokenStore(
    private val maxAgeMsFor: (AdNetwork) -> Long,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val copyExtras: (Bundle) -> Bundle = { src -> Bundle(src) },
) {
    internal enum class State { FRESH, STALE, MISS }

    internal data class Taken(val state: State, val extras: Bundle?)

    private data class Key(
        val network: AdNetwork,
        val adUnitId: String?,
        val adFormat: String?,
    )

    private class Entry(val extras: Bundle, val collectedAtMs: Long)

    private val entries = ConcurrentHashMap<Key, Entry>()

    fun put(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        extras: Bundle,
    ) {
        entries[keyFor(network, adUnitId, adFormat)] =
            Entry(copyExtras(extras), timeProvider.elapsedRealtime())
    }

    fun takeWithState(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
    ): Taken {
        // The entry is removed before the freshness check, so a stale entry is discarded too and a
        // repeat call returns MISS.
        val entry = entries.remove(keyFor(network, adUnitId, adFormat))
            ?: return Taken(State.MISS, null)
        return if (isFresh(entry, network)) {
            Taken(State.FRESH, entry.extras)
        } else {
            Taken(State.STALE, null)
        }
    }

    fun take(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
    ): Bundle? = takeWithState(network, adUnitId, adFormat).extras

    fun hasFresh(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
    ): Boolean {
        val entry = entries[keyFor(network, adUnitId, adFormat)] ?: return false
        return isFresh(entry, network)
    }

    fun peekState(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
    ): State {
        val entry = entries[keyFor(network, adUnitId, adFormat)] ?: return State.MISS
        return if (isFresh(entry, network)) State.FRESH else State.STALE
    }

    // Strict less-than: with a max age of 60000, an entry collected at 1000 is already stale at
    // 61000.
    private fun isFresh(entry: Entry, network: AdNetwork): Boolean =
        timeProvider.elapsedRealtime() - entry.collectedAtMs < maxAgeMsFor(network)

    private fun keyFor(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
    ): Key {
        // If the scope is not placement-scoped, adUnitId becomes null, so every unit of that
        // network shares one entry and each put overwrites the last.
        val scope = network.bidTokenScope()
        return Key(
            network = network,
            adUnitId = adUnitId.takeIf { scope.isPlacementScoped },
            adFormat = adFormat.name.takeIf { scope.isFormatScoped },
        )
    }
}
