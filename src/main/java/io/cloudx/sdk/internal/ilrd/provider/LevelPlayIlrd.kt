/*
 * Registers a LevelPlay impression data listener and republishes each impression as an
 * IlrdProviderEvent on a shared flow. subscribe first checks by reflection that the LevelPlay
 * classes exist, then adds one listener, and unsubscribe removes that same stored instance. Each
 * impression is converted by createModel and emitted in a coroutine on the injected scope, which
 * turns blank strings into nulls.
 */
package io.cloudx.sdk.internal.ilrd.provider

import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class LevelPlayIlrd(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("LevelPlayIlrd"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {


    companion object {
        private val logger = CXLogger.forComponent("LevelPlayIlrd")


        private fun String.startsWithIgnoreCase(prefix: String) = this.startsWith(prefix, ignoreCase = true)

        /**
         * Uses the same prefix order as the AppLovin mapping, so "Rewarded_Video" gives Rewarded
         * and an unrecognised format logs a warning and gives null.
         */
        internal fun String.toAdType(): AdType? = when {
            startsWithIgnoreCase("app_open") || startsWithIgnoreCase("appopen") -> AdType.AppOpen
            startsWithIgnoreCase("inter") -> AdType.Interstitial
            startsWithIgnoreCase("reward") -> AdType.Rewarded
            startsWithIgnoreCase("banner") -> AdType.AdView.Banner
            startsWithIgnoreCase("mrec") -> AdType.AdView.MREC
            startsWithIgnoreCase("native") -> AdType.Native
            else -> null.also {
                logger.w("Unknown LevelPlay ad format: $this")
            }
        }


        /**
         * Converts empty or whitespace only strings to null.
         */
        private fun String?.nullIfBlank() = if (this.isNullOrBlank()) null else this
    }

    override val platform: IlrdProvider.Platform = IlrdProvider.Platform.LevelPlay

    /**
     * This has no replay or buffer, so impressions emitted while no collector is active are lost.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>()
    override val events: SharedFlow<IlrdProviderEvent> by lazy { _events.asSharedFlow() }

    /**
     * The impression data listener currently registered, kept so that unsubscribe can remove it.
     */
    private var _callback: LevelPlayImpressionDataListener? = null


    /**
     * A repeated call is a no-op that still succeeds. A missing class or a Throwable from
     * addImpressionDataListener is returned as a Failure.
     */
    override fun subscribe(): CXResult<Unit> = try {
        verifyClassesAvailable()

        if (_callback == null) {
            val callback = createCallback()
            _callback = callback
            LevelPlay.addImpressionDataListener(callback)
        }
        Unit.toSuccess()
    } catch (e: Throwable) {
        CXResult.Failure(e.toCloudXError())
    }

    /**
     * This is safe to call when never subscribed: it only verifies the classes and returns
     * success.
     */
    override fun unsubscribe(): CXResult<Unit> = try {
        verifyClassesAvailable()

        _callback?.let {
            LevelPlay.removeImpressionDataListener(it)
        }
        _callback = null
        Unit.toSuccess()
    } catch (e: Throwable) {
        CXResult.Failure(e.toCloudXError())
    }

    /**
     * Class.forName throws ClassNotFoundException for an absent class, so both public methods fail
     * softly when LevelPlay is not linked.
     */
    private fun verifyClassesAvailable() {
        Class.forName("com.unity3d.mediation.LevelPlay")
        Class.forName("com.unity3d.mediation.impression.LevelPlayImpressionData")
        Class.forName("com.unity3d.mediation.impression.LevelPlayImpressionDataListener")
    }


    private fun createCallback() = object : LevelPlayImpressionDataListener {
        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // Impressions arriving after the scope is cancelled are ignored, and the others are
            // converted and emitted off the callback.
            if (!scope.isActive) return

            scope.launch {
                createModel(impressionData)
                    .let { _events.emit(it) }
            }
        }
    }

    // Blank impression data fields are reported as null rather than as empty strings.
    internal fun createModel(data: LevelPlayImpressionData): IlrdProviderEvent {
        // For example, an adFormat of "  " becomes null, so both rawAdFormat and adFormat are null
        // rather than holding an empty string.
        val adFormat = data.adFormat.nullIfBlank()
        // The timestamp is taken inside the launched coroutine. revenue is passed through
        // unchanged, and currencyCode is always null.
        return IlrdProviderEvent(
            timestamp = timeProvider.currentTime(),
            platform = platform.name,
            currencyCode = null,
            revenue = data.revenue,
            precision = data.precision.nullIfBlank(),
            countryCode = data.country.nullIfBlank(),
            networkName = data.adNetwork.nullIfBlank(),
            adUnitId = data.mediationAdUnitId.nullIfBlank(),
            thirdPartyAdPlacementId = data.instanceId.nullIfBlank(),
            rawAdFormat = adFormat,
            adFormat = adFormat?.toAdType(),
            creativeId = data.creativeId.nullIfBlank(),
            networkPlacement = data.instanceName.nullIfBlank(),
            userSegment = data.segmentName.nullIfBlank(),
            id = data.auctionId.nullIfBlank(),
        )
    }
}
