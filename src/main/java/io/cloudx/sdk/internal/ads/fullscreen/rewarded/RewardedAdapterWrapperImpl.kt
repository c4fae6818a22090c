/*
 * Wraps a network rewarded adapter, turning its listener callbacks into a shared event stream and
 * reporting impressions, rewards, clicks and errors to a lifecycle tracker. The adapter is built
 * in the constructor with a listener from this class, so every callback lands here. load()
 * subscribes to the event stream before asking the adapter to load, then suspends until the first
 * Load or Error event. show() stores placement and custom data, which later tracked callbacks pass
 * on. Events are emitted on a main-thread scope that destroy() cancels before destroying the
 * adapter.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.cloudXAdValues
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdAdapterWrapper
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class RewardedAdapterWrapperImpl(
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    private val adLifecycleTracker: AdLifecycleTracker,
    private val trackPlacementAndCustomData: (
        placement: String?,
        customData: String?,
    ) -> Unit,
    auctionPayload: String,
    bidPayload: String,
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
    createRewardedAdapter: (CloudXRewardedAdapterListener) -> CloudXRewardedAdapter,
) : FullscreenAdAdapterWrapper<RewardedAdapterWrapperEvent> {

    override var placement: String? = null
        private set
    private var customData: String? = null

    override val adFormat = CloudXAdFormat.REWARDED
    override val adValues =
        cloudXAdValues(auctionPayload, bidPayload, arbiterAuctionPayload, arbiterBidPayload)

    private val scope = ThreadUtils.createMainScope("RewardedAdapterWrapper")

    /**
     * Has no replay, so only collectors subscribed at the moment of emission see an event; earlier
     * emissions are lost.
     */
    private val _event = MutableSharedFlow<RewardedAdapterWrapperEvent>()

    /**
     * Null until the first adapter error, then holds the most recent error.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<RewardedAdapterWrapperEvent> = _event

    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Declared after the scope and flows so they are initialized before the adapter receives the
     * listener.
     */
    private val rewardedAdapter = createRewardedAdapter(createAdapterListener())

    override suspend fun load(): CXResult<Unit> {

        // Start waiting for the load result before the adapter starts loading.
        val eventAsyncDeferred = scope.async {
            // Events other than Load and Error, such as Show or Click, are skipped while waiting.
            event.first { it is RewardedAdapterWrapperEvent.Load || it is RewardedAdapterWrapperEvent.Error }
        }

        // Called only after the collector is launched, so a Load or Error emitted in response
        // reaches this wait instead of being dropped.
        rewardedAdapter.load(AdapterParamsFactory.createLoadParams())

        // If destroy() cancels the scope first, this await throws a CancellationException instead
        // of returning an event.
        val loaded = eventAsyncDeferred.await()
        // For example, an adapter calling onAdError maps to a failure carrying that error, while
        // onAdLoaded maps to success.
        return if (loaded is RewardedAdapterWrapperEvent.Error) {
            loaded.error.toFailure()
        } else {
            Unit.toSuccess()
        }
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        // Kept so that later impression, reward and click callbacks report the placement used for
        // this show.
        this.placement = placement
        this.customData = customData
        trackPlacementAndCustomData(placement, customData)
        rewardedAdapter.show(
            AdapterParamsFactory.createShowParams(activity)
        )
    }

    override fun isAdReady() = rewardedAdapter.isAdReady()

    override fun destroy() {
        // Cancelling stops pending event emissions and any load() still awaiting its result.
        scope.cancel()
        rewardedAdapter.destroy()
    }

    private fun createAdapterListener() = object : CloudXRewardedAdapterListener {

        override fun onAdLoaded(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(RewardedAdapterWrapperEvent.Load)
            }
        }

        override fun onAdDisplayed(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(RewardedAdapterWrapperEvent.Show)
            }
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            // Tracking runs at once on the callback thread, before the launched emission.
            adLifecycleTracker.trackImpression(placement, customData)
            scope.launch {
                _event.emit(RewardedAdapterWrapperEvent.Impression)
            }
        }

        override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) {
            adLifecycleTracker.trackReward(
                reward,
                placement,
                customData,
            )
            scope.launch {
                _event.emit(RewardedAdapterWrapperEvent.Reward(reward))
            }
        }

        override fun onAdHidden(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(RewardedAdapterWrapperEvent.Hide)
            }
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            adLifecycleTracker.trackClick(placement, customData)
            scope.launch {
                _event.emit(RewardedAdapterWrapperEvent.Click)
            }
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            adLifecycleTracker.trackError(error)
            scope.launch {
                _event.emit(
                    RewardedAdapterWrapperEvent.Error(
                        error,
                    )
                )
                // Set only after emit returns, so collectors receive the Error event before
                // lastErrorEvent changes.
                _lastErrorEvent.value = error
            }
        }
    }
}
