/*
 * Adapts a Digital Turbine fullscreen ad spot to the CloudX rewarded adapter contract. load builds
 * a video content controller, a fullscreen unit controller and an ad spot, and wires their
 * listeners to forward events to the CloudX listener. It then stores the spot and loads it from
 * the adm markup. show proceeds only when the stored spot is ready. The rewarded callback only
 * sets a flag, and the dismiss callback forwards the reward once, guarded by two atomic flags that
 * load and destroy reset.
 */
package io.cloudx.adapter.digitalturbine

import android.content.Context
import android.os.Bundle

import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.VideoContentListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.atomic.AtomicBoolean

internal class DigitalTurbineRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXRewardedAdapter() {

    /**
     * Spot from the latest load that got past the spot ID check; null before that and after
     * destroy, so isAdReady returns false and show reports not ready.
     */
    private var rewardedSpot: InneractiveAdSpot? = null
    /**
     * Set only by the SDK rewarded callback and read when the ad is dismissed.
     */
    internal val rewardEarned = AtomicBoolean(false)
    /**
     * Flipped from false to true by the first dismiss that grants a reward, so onUserRewarded
     * fires at most once until load or destroy resets it.
     */
    internal val rewardForwarded = AtomicBoolean(false)

    override fun load(params: CloudXAdapterLoadParams) {
        val spotId = getDigitalTurbineSpotId(serverExtras)
        // A null or empty spot ID stops the load before any spot is created, so rewardedSpot keeps
        // whatever value it already had.
        if (spotId.isNullOrEmpty()) {
            logger.e("Digital Turbine spot ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS
                    .toCloudXError("Digital Turbine spot ID is null or empty")
            )
            return
        }

        applyDigitalTurbineMuteState(serverExtras, logger)
        // Cleared before the new spot is built so reward state from an earlier ad cannot leak into
        // this one.
        rewardEarned.set(false)
        rewardForwarded.set(false)
        logger.d("Loading rewarded for Digital Turbine spot: $spotId")

        val videoContentController = InneractiveFullscreenVideoContentController().apply {
            setEventsListener(object : VideoContentListener {
                @Deprecated("Deprecated in Java")
                override fun onPlayerError() {
                    logger.e("Rewarded video player error for spot: $spotId")
                    // A player error is reported as a display failure and then as hidden, so the
                    // caller sees the show end either way.
                    listener?.onAdError(
                        CloudXErrorCode.ADAPTER_DISPLAY_FAILED
                            .toCloudXError("Rewarded video player error")
                    )
                    listener?.onAdHidden()
                }

                // Completion and progress are ignored; reward state comes only from the rewarded
                // listener.
                override fun onCompleted() {
                }

                override fun onProgress(totalDurationMillis: Int, positionMillis: Int) {
                }
            })
        }

        val controller = InneractiveFullscreenUnitController().apply {
            addContentController(videoContentController)

            setEventsListener(createEventsListener(spotId))

            // Records the reward without notifying anyone; forwarding waits for the dismiss
            // callback.
            setRewardedListener { _ ->
                logger.d("Rewarded earned for Digital Turbine spot: $spotId")
                rewardEarned.set(true)
            }
        }

        val spot = InneractiveAdSpotManager.get().createSpot().apply {
            addUnitController(controller)

            setRequestListener(object : InneractiveAdSpot.RequestListener {
                override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot) {
                    logger.d("Rewarded loaded for Digital Turbine spot: $spotId")
                    listener?.onAdLoaded()
                }

                override fun onInneractiveFailedAdRequest(
                    spot: InneractiveAdSpot,
                    errorCode: InneractiveErrorCode
                ) {
                    logger.e("Rewarded failed to load for spot $spotId with error: $errorCode")
                    listener?.onAdError(errorCode.toCloudXError())
                }
            })
        }
        // Stored before loadAd so isAdReady and show can reach the spot once the request listener
        // reports success.
        rewardedSpot = spot
        spot.loadAd(adm)
    }

    override fun show(params: CloudXAdapterShowParams) {
        val spotId = getDigitalTurbineSpotId(serverExtras)
        logger.d("Attempting to show rewarded for Digital Turbine spot: $spotId")

        val spot = rewardedSpot
        // show needs both a ready spot and a fullscreen selected controller; every other case
        // reports an error instead of showing.
        if (spot != null && spot.isReady) {
            val fullscreenUnitController =
                spot.selectedUnitController as? InneractiveFullscreenUnitController
            if (fullscreenUnitController != null) {
                fullscreenUnitController.show(params.activity)
            } else {
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                        "Missing fullscreen unit controller"
                    )
                )
            }
        } else {
            logger.w("Rewarded not ready to show for spot: $spotId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY
                    .toCloudXError("Rewarded is not ready")
            )
        }
    }

    override fun isAdReady(): Boolean {
        // Returns false both when no spot exists and when the spot exists but is not ready.
        return rewardedSpot?.isReady == true
    }

    override fun destroy() {
        val spotId = getDigitalTurbineSpotId(serverExtras)
        logger.d("Destroying rewarded for Digital Turbine spot: $spotId")

        rewardedSpot?.destroy()
        rewardedSpot = null
        // With the listener gone, every later listener?. call in the callbacks does nothing.
        listener = null
        // Resetting here matches load, so a reused adapter starts with no earned or forwarded
        // reward.
        rewardEarned.set(false)
        rewardForwarded.set(false)
    }

    private fun createEventsListener(spotId: String?) =
        object : InneractiveFullscreenAdEventsListenerWithImpressionData {

            override fun onAdImpression(
                spot: InneractiveAdSpot,
                impressionData: ImpressionData?,
            ) {
                logger.d("Rewarded shown for Digital Turbine spot: $spotId")
                // The same creative ID extras are sent with both the displayed and the impression
                // events.
                val extras = digitalTurbineCreativeIdExtras(impressionData?.creativeId)
                listener?.onAdDisplayed(extras)
                listener?.onAdImpression(extras)
            }

            // The SDK may call either overload; events are forwarded only from the one with
            // impression data, so they are not reported twice.
            override fun onAdImpression(spot: InneractiveAdSpot) {
                // Handled by the variant with impression data
            }

            override fun onAdClicked(spot: InneractiveAdSpot) {
                logger.d("Rewarded clicked for Digital Turbine spot: $spotId")
                listener?.onAdClicked()
            }

            override fun onAdDismissed(spot: InneractiveAdSpot) {
                logger.d("Rewarded dismissed for Digital Turbine spot: $spotId")
                // For example, if the user closes early, rewardEarned is false, but when
                // shouldAlwaysRewardUser returns true the reward is still forwarded; when both are
                // false only onAdHidden is sent.
                if (rewardEarned.get() || shouldAlwaysRewardUser(serverExtras)) {
                    if (rewardForwarded.compareAndSet(false, true)) {
                        listener?.onUserRewarded(reward)
                    }
                }
                // Hidden is reported on every dismiss, whether or not a reward was granted.
                listener?.onAdHidden()
            }

            override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot) {
                // no-op
            }

            override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot) {
                // no-op
            }

            override fun onAdEnteredErrorState(
                spot: InneractiveAdSpot,
                displayError: InneractiveUnitController.AdDisplayError,
            ) {
                logger.e("Rewarded display error for spot $spotId: $displayError")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_DISPLAY_FAILED
                        .toCloudXError("Rewarded display error: $displayError")
                )
                // As with the player error, a display error is followed by hidden so the show flow
                // ends.
                listener?.onAdHidden()
            }
        }

}
