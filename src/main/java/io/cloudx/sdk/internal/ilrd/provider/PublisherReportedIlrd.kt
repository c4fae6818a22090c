/*
 * Turns revenue data that the publisher reports itself into ILRD provider events and pushes them
 * onto a shared flow. subscribe and unsubscribe only flip a volatile flag, and unsubscribe also
 * cancels the coroutine scope. report checks both before launching a coroutine that builds the
 * event with createModel and emits it. Collectors see only events emitted while they collect,
 * since nothing is replayed.
 */
package io.cloudx.sdk.internal.ilrd.provider

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A provider for publisher-reported ILRD data.
 */
internal class PublisherReportedIlrd(
    /**
     * Scope of this provider.
     */
    private val scope: CoroutineScope = ThreadUtils.createIOScope("PublisherReportedIlrd"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {

    companion object {
        private val logger: CloudXLogger = CXLogger.forComponent("PublisherReportedIlrd")

        /**
         * Matches case-insensitively by prefix, and order decides ties: "Rewarded_Interstitial"
         * starts with "reward", so it maps to Rewarded, while "interstitial_video" hits "inter"
         * first.
         */
        internal fun String.toAdType(): AdType? {
            return when {
                startsWithIgnoreCase("app_open") || startsWithIgnoreCase("appopen") -> AdType.AppOpen
                startsWithIgnoreCase("inter") -> AdType.Interstitial
                startsWithIgnoreCase("reward") -> AdType.Rewarded
                startsWithIgnoreCase("banner") -> AdType.AdView.Banner
                startsWithIgnoreCase("mrec") -> AdType.AdView.MREC
                startsWithIgnoreCase("native") -> AdType.Native
                else -> {
                    // Unmatched formats still keep their raw name in rawAdFormat; only adFormat
                    // becomes null.
                    logger.w("Unknown publisher-reported ad format: $this")
                    return null
                }
            }
        }

        private fun String.startsWithIgnoreCase(prefix: String) = this.startsWith(prefix, true)

        /**
         * Turns both null and whitespace-only strings into null, so empty publisher fields never
         * reach the event.
         */
        private fun String?.nullIfBlank() = if (this.isNullOrBlank()) null else this
    }

    override val platform = IlrdProvider.Platform.PublisherReported

    override val events: SharedFlow<IlrdProviderEvent> by lazy { _events.asSharedFlow() }

    /**
     * Read on the caller's thread in report and written by subscribe or unsubscribe, which may run
     * on other threads.
     */
    @Volatile
    private var subscribed = false

    /**
     * With 64 buffer slots and DROP_OLDEST, emit never suspends; a burst beyond the buffer
     * silently loses the oldest events.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override fun subscribe(): CXResult<Unit> {
        subscribed = true
        return Unit.toSuccess()
    }

    override fun unsubscribe(): CXResult<Unit> {
        subscribed = false
        // After this the scope stays cancelled, so a later subscribe sets the flag but report
        // keeps returning false.
        scope.cancel()
        return Unit.toSuccess()
    }

    /**
     * @return true when the data was queued for reporting and false otherwise.
     */
    fun report(data: CloudXRevenueData): Boolean {
        if (subscribed && scope.isActive) {
            // The timestamp is taken when the coroutine runs createModel, not when report was
            // called.
            scope.launch { _events.emit(createModel(data)) }
            return true
        }
        return false
    }

    private fun createModel(data: CloudXRevenueData): IlrdProviderEvent {
        // A blank format makes both rawAdFormat and adFormat null and skips toAdType, so no
        // unknown-format warning is logged.
        val adFormatString = data.adFormat.nullIfBlank()
        return IlrdProviderEvent(
            timestamp = timeProvider.currentTime(),
            platform = data.platform.name,
            revenue = data.revenue,
            currencyCode = data.currencyCode.nullIfBlank(),
            precision = data.precision?.name,
            countryCode = data.countryCode.nullIfBlank(),
            networkName = data.networkName.nullIfBlank(),
            adUnitId = data.adUnitId.nullIfBlank(),
            thirdPartyAdPlacementId = data.thirdPartyAdPlacementId.nullIfBlank(),
            rawAdFormat = adFormatString,
            adFormat = adFormatString?.toAdType(),
            creativeId = data.creativeId.nullIfBlank(),
            networkPlacement = data.networkPlacement.nullIfBlank(),
            userSegment = data.userSegment.nullIfBlank(),
            id = null,
        )
    }

}
