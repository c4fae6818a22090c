/*
 * Builds semicolon-separated tracking payload strings from a template that is resolved once when
 * the builder is created. create collects device details and the advertising ID, registers a
 * temporary snapshot under a placeholder key, has the resolver build the template, then clears the
 * snapshot. Each build method puts the event ID in place of the token, and error, crash and metric
 * payloads then add two escaped fields.
 */
package io.cloudx.sdk.internal.tracker

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.util.escapeSemicolons

/**
 * The template is fixed at creation, so every build call starts from the same base string.
 */
internal class PayloadBuilder private constructor(
    private val basePayload: String
) {
    /**
     * String.replace swaps every occurrence of the token, so a template of "{eventId};x" with
     * event ID "e1" gives "e1;x".
     */
    fun buildSdkInitPayload(eventId: String): String =
        basePayload.replace(PLACEHOLDER_EVENT_ID, eventId)

    /**
     * The semicolons are escaped so that any in the message or details cannot be read as extra
     * field separators.
     */
    fun buildErrorPayload(eventId: String, errorMessage: String, errorDetails: String): String {
        val message = basePayload.replace(PLACEHOLDER_EVENT_ID, eventId)
        return StringBuilder(message)
            .append(";").append(errorMessage.escapeSemicolons())
            .append(";").append(errorDetails.escapeSemicolons())
            .toString()
    }

    // Crash payloads use the same layout as error payloads.
    fun buildCrashPayload(eventId: String, errorMessage: String, errorDetails: String): String =
        buildErrorPayload(eventId, errorMessage, errorDetails)

    fun buildMetricPayload(eventId: String, metricName: String, metricData: String): String {
        val message = basePayload.replace(PLACEHOLDER_EVENT_ID, eventId)
        return StringBuilder(message)
            .append(";").append(metricName.escapeSemicolons())
            .append(";").append(metricData.escapeSemicolons())
            .toString()
    }

    companion object {
        private const val PLACEHOLDER_EVENT_ID = "{eventId}"

        /**
         * This suspends while it reads device info and the advertising ID, so it must be called
         * from a coroutine.
         */
        suspend fun create(
            context: Context,
            country: String,
            trackingFieldResolver: TrackingFieldResolver,
        ): PayloadBuilder {
            val deviceInfo = DeviceInfoProvider.instance(context).getDeviceInfo()
            val advertisingIdProvider = AdvertisingIdProvider.instance(context)
            val adInfo = advertisingIdProvider.getAdvertisingId()

            // The placeholder is used as both the snapshot key and the auctionId value, so the
            // resolved payload carries the literal token that later builders replace.
            trackingFieldResolver.setLegacyTrackerSnapshot(
                PLACEHOLDER_EVENT_ID,
                LegacyTrackerSnapshot(
                    auctionId = PLACEHOLDER_EVENT_ID,
                    adUnitId = "",
                    deviceModel = deviceInfo.model,
                    deviceOS = deviceInfo.os,
                    osVersion = deviceInfo.osVersion,
                    country = country,
                    deviceIFV = null,
                    deviceIFA = adInfo.advertisingId
                )
            )
            // The snapshot is cleared only after buildPayload has read it, so the placeholder key
            // does not stay in the resolver.
            return PayloadBuilder(trackingFieldResolver.buildPayload(PLACEHOLDER_EVENT_ID)).also {
                trackingFieldResolver.clearLegacyTrackerSnapshot(PLACEHOLDER_EVENT_ID)
            }
        }
    }
}
