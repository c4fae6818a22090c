/*
 * Wraps a network interstitial adapter and turns its listener callbacks into wrapper events, which
 * are emitted from coroutines on a main-thread scope. load() subscribes to those events, starts
 * the adapter load and suspends until the first Load or Error event arrives. show() stores the
 * placement and custom data first, so that later impression and click callbacks pass them to the
 * lifecycle tracker. destroy() cancels the scope, and after that the callbacks no longer emit
 * events.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdAdapterWrapper
import io.cloudx.sdk.internal.cloudXAdValues
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

internal class InterstitialAdapterWrapperImpl(
	override val adUnitId: String,
	override val networkName: String,
	override val networkPlacement: String?,
	override val revenue: Double,
	private val adLifecycleTracker: AdLifecycleTracker,
	private val trackPlacementAndCustomData: (String?, String?) -> Unit,
	auctionPayload: String,
	bidPayload: String,
	arbiterAuctionPayload: String? = null,
	arbiterBidPayload: String? = null,
	createInterstitialAdapter: (CloudXInterstitialAdapterListener) -> CloudXInterstitialAdapter
) : FullscreenAdAdapterWrapper<InterstitialAdapterWrapperEvent> {
	override var placement: String? = null
		private set
	private var customData: String? = null
	override val adFormat: CloudXAdFormat = CloudXAdFormat.INTERSTITIAL
	override val adValues: Map<String, String> = cloudXAdValues(auctionPayload, bidPayload, arbiterAuctionPayload, arbiterBidPayload)
	private val scope: CoroutineScope = ThreadUtils.createMainScope("InterstitialAdapterWrapper")
	/**
	 * This flow has no replay and no buffer, so an event emitted while nothing is collecting is
	 * dropped.
	 */
	private val _event: MutableSharedFlow<InterstitialAdapterWrapperEvent> = MutableSharedFlow()
	/**
	 * Holds the most recent adapter error and is set only after that error's Error event has been
	 * emitted.
	 */
	private val _lastErrorEvent: MutableStateFlow<CloudXError?> = MutableStateFlow(null)
	override val event: SharedFlow<InterstitialAdapterWrapperEvent> = _event
	override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent
	/**
	 * Declared after scope and the flows, so a callback the adapter makes while it is being
	 * created finds them initialized.
	 */
	private val interstitialAdapter: CloudXInterstitialAdapter = createInterstitialAdapter(createAdapterListener())

	override suspend fun load(): CXResult<Unit> {
		// Subscribe before loading so the Load/Error event cannot be missed.
		val awaitLoad = scope.async {
			// Only the first Load or Error event ends the wait, and Show, Click or other events
			// that arrive meanwhile are skipped.
			event.first { it is InterstitialAdapterWrapperEvent.Load || it is InterstitialAdapterWrapperEvent.Error }
		}
		interstitialAdapter.load(AdapterParamsFactory.createLoadParams())
		// If destroy() cancels the scope before a result arrives, this await throws
		// CancellationException instead of returning.
		val loadResultEvent = awaitLoad.await()
		// An Error event becomes a failure that carries its CloudXError, and a Load event becomes
		// success.
		return if (loadResultEvent is InterstitialAdapterWrapperEvent.Error) {
			loadResultEvent.error.toFailure()
		} else {
			Unit.toSuccess()
		}
	}

	override fun show(activity: Activity, placement: String?, customData: String?) {
		// Set before showing because onAdImpression and onAdClicked read these fields when they
		// fire.
		this.placement = placement
		this.customData = customData
		trackPlacementAndCustomData(placement, customData)
		interstitialAdapter.show(AdapterParamsFactory.createShowParams(activity))
	}

	override fun isAdReady(): Boolean = interstitialAdapter.isAdReady()

	override fun destroy() {
		// The scope is cancelled before the adapter is torn down, so callbacks made during
		// teardown launch no emits.
		scope.cancel()
		interstitialAdapter.destroy()
	}

	private fun createAdapterListener() =
		object : CloudXInterstitialAdapterListener {
			override fun onAdLoaded(extraInfo: Bundle?) {
				scope.launch {
					_event.emit(InterstitialAdapterWrapperEvent.Load)
				}
			}

			override fun onAdDisplayed(extraInfo: Bundle?) {
				scope.launch {
					_event.emit(InterstitialAdapterWrapperEvent.Show)
				}
			}

			override fun onAdImpression(extraInfo: Bundle?) {
				// Tracking runs straight away on the callback's thread, before the event is queued
				// on the scope.
				adLifecycleTracker.trackImpression(placement, customData)
				scope.launch {
					_event.emit(InterstitialAdapterWrapperEvent.Impression)
				}
			}

			override fun onAdClicked(extraInfo: Bundle?) {
				adLifecycleTracker.trackClick(placement, customData)
				scope.launch {
					_event.emit(InterstitialAdapterWrapperEvent.Click)
				}
			}

			override fun onAdHidden(extraInfo: Bundle?) {
				scope.launch {
					_event.emit(InterstitialAdapterWrapperEvent.Hide)
				}
			}

			override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
				// The error is tracked at once, while the event emit and the lastErrorEvent update
				// wait for the scope.
				adLifecycleTracker.trackError(error)
				scope.launch {
					_event.emit(InterstitialAdapterWrapperEvent.Error(error))
					_lastErrorEvent.value = error
				}
			}
		}
}
