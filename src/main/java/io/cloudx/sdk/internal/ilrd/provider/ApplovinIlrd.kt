/*
 * Listens for AppLovin communicator messages on the max_revenue_events topic and republishes each
 * one as an IlrdProviderEvent on a shared flow. Before touching any AppLovin type, subscribe
 * checks by reflection that the SDK classes are present. It then registers one subscriber, whose
 * id is derived from the account name, and unsubscribe removes that same instance. Each message is
 * converted by createModel and emitted in a coroutine on the injected scope, so delivery stops
 * once that scope is cancelled.
 */
package io.cloudx.sdk.internal.ilrd.provider

import android.content.Context
import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.sdk.AppLovinSdk
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class ApplovinIlrd(
    private val context: Context,
    accountName: String,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("ApplovinIlrd"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {

    companion object {
        /**
         * The same topic is passed to both subscribe and unsubscribe for the stored subscriber.
         */
        private const val MAX_REVENUE_EVENTS = "max_revenue_events"

        private const val SDK_VERSION_13_2 = 13_02_00_00

        private val logger = CXLogger.forComponent("ApplovinIlrd")

        private fun String.startsWithIgnoreCase(prefix: String) = this.startsWith(prefix, ignoreCase = true)

        /**
         * Matches prefixes case-insensitively, in this order: "REWARDED" and "rewarded_video" give
         * Rewarded, "interstitial" gives Interstitial, and "leader" logs a warning and gives null.
         */
        internal fun String.toAdType(): AdType? = when {
            startsWithIgnoreCase("app_open") || startsWithIgnoreCase("appopen") -> AdType.AppOpen
            startsWithIgnoreCase("inter") -> AdType.Interstitial
            startsWithIgnoreCase("reward") -> AdType.Rewarded
            startsWithIgnoreCase("banner") -> AdType.AdView.Banner
            startsWithIgnoreCase("mrec") -> AdType.AdView.MREC
            startsWithIgnoreCase("native") -> AdType.Native
            else -> null.also {
                logger.w("Unknown AppLovin ad format: $this")
            }
        }
    }

    override val platform: IlrdProvider.Platform = IlrdProvider.Platform.AppLovin

    /**
     * With no replay and no buffer, emit suspends until current collectors take the event, and an
     * event emitted while nobody collects is dropped.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>()
    override val events: SharedFlow<IlrdProviderEvent> by lazy { _events.asSharedFlow() }

    // The communicator id is the account name in snake case,
    // e.g. "Partner Account" becomes "partner_account"
    val accountNameAsSnakeCase: String by lazy {
        // The first regex splits only a lower-case letter followed by an upper-case one, so
        // "partnerAccount" gives "partner_account", but "MAXAccount" gives "maxaccount".
        accountName
            .replace(Regex("([a-z])([A-Z])"), "$1_$2") // camelCase splits
            .replace(Regex("\\s+"), "_") // space-separated words
            .lowercase(Locale.ROOT)
    }

    // SDK versions from 13.2 use the context-free getInstance(); older ones need the context.
    @Suppress("DEPRECATION")
    private val communicator: AppLovinCommunicator by lazy {
        when {
            AppLovinSdk.VERSION_CODE >= SDK_VERSION_13_2 -> AppLovinCommunicator.getInstance()
            else -> AppLovinCommunicator.getInstance(context)
        }
    }

    /**
     * A second call while a subscriber is held does nothing and still succeeds. Any Throwable from
     * the class check or from building the lazy communicator comes back as a Failure instead of
     * being thrown.
     */
    override fun subscribe(): CXResult<Unit> {
        val appLovinCommunicator = try {
            verifyClassesAvailable()
            communicator
        } catch (e: Throwable) {
            return CXResult.Failure(e.toCloudXError())
        }

        if (_callback == null) {
            val callback = createCallback()
            _callback = callback
            appLovinCommunicator.subscribe(callback, MAX_REVENUE_EVENTS)
        }
        return Unit.toSuccess()
    }

    /**
     * When nothing is subscribed, this succeeds without building the lazy communicator. Clearing
     * _callback lets a later subscribe register a new subscriber.
     */
    override fun unsubscribe(): CXResult<Unit> = try {
        verifyClassesAvailable()

        _callback?.let { communicator.unsubscribe(it, MAX_REVENUE_EVENTS) }
        _callback = null
        Unit.toSuccess()
    } catch (e: Throwable) {
        CXResult.Failure(e.toCloudXError())
    }


    /**
     * Class.forName throws ClassNotFoundException when a class is missing from the classpath, and
     * the callers turn that into a CXResult failure.
     */
    private fun verifyClassesAvailable() {
        Class.forName("com.applovin.sdk.AppLovinSdk")
        Class.forName("com.applovin.communicator.AppLovinCommunicator")
        Class.forName("com.applovin.communicator.AppLovinCommunicatorMessage")
        Class.forName("com.applovin.communicator.AppLovinCommunicatorSubscriber")
    }


    /**
     * The subscriber currently registered, kept so that unsubscribe can pass the same instance.
     * Cleared after unsubscribing.
     */
    private var _callback: AppLovinCommunicatorSubscriber? = null

    private fun createCallback() = object : AppLovinCommunicatorSubscriber {
        override fun getCommunicatorId(): String {
            return accountNameAsSnakeCase
        }

        override fun onMessageReceived(message: AppLovinCommunicatorMessage) {
            if (!scope.isActive) return

            // Conversion and emit run in a coroutine because emit can suspend while collectors are
            // busy, and the callback returns at once.
            scope.launch {
                createModel(message.messageData)
                    .let { _events.emit(it) }
            }
        }
    }

    /**
     * The timestamp is read when this runs inside the launched coroutine. currencyCode is always
     * null, and rawAdFormat keeps the SDK string even when toAdType gives null.
     */
    internal fun createModel(data: Bundle): IlrdProviderEvent {
        val adFormat = data.getString("ad_format")
        // revenue checks containsKey because Bundle.getDouble returns 0.0 for a missing key, which
        // would look like a real zero. Missing string keys already give null.
        return IlrdProviderEvent(
            timestamp = timeProvider.currentTime(),
            platform = platform.name,
            currencyCode = null,
            revenue = if (data.containsKey("revenue")) data.getDouble("revenue") else null,
            precision = data.getString("precision"),
            countryCode = data.getString("country_code"),
            networkName = data.getString("network_name"),
            adUnitId = data.getString("max_ad_unit_id"),
            thirdPartyAdPlacementId = data.getString("third_party_ad_placement_id"),
            rawAdFormat = adFormat,
            adFormat = adFormat?.toAdType(),
            creativeId = data.getString("creative_id"),
            networkPlacement = data.getString("network_placement"),
            userSegment = data.getString("user_segment"),
            id = data.getString("id"),
        )
    }

}
