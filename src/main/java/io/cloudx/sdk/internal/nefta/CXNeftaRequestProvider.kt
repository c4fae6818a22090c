/*
 * Turns data from the app, device, screen, connection, user-agent and advertising-id providers
 * into the header map and init JSON body of a Nefta session request. Both methods suspend and
 * query the providers again on every call, holding no state beyond the constructor values. The
 * nuid, sdkVersion, package name and app version given to the headers are also written into the
 * body, so the two describe the same app and user.
 */
package io.cloudx.sdk.internal.nefta

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.connectioninfo.toOrtbConnectionType
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.deviceinfo.toOrtbDeviceType
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.screen.ScreenInfoProvider
import io.cloudx.sdk.internal.util.toInt
import org.json.JSONObject
import java.util.Date
import java.util.TimeZone

/**
 * Builds the HTTP headers and JSON body for Nefta session requests.
 *
 * Collector providers (`AppInfoProvider`, `DeviceInfoProvider`, etc.) default to their shared
 * instances and can be replaced via the constructor.
 */
internal class CXNeftaRequestProvider(
    context: Context,
    private val country: String? = null,
    private val sdkVersion: String = "4.7.0",
    private val appInfoProvider: AppInfoProvider = AppInfoProvider.instance(context),
    private val deviceInfoProvider: DeviceInfoProvider = DeviceInfoProvider.instance(context),
    private val screenInfoProvider: ScreenInfoProvider = ScreenInfoProvider.instance(context),
    private val connectionInfoProvider: ConnectionInfoProvider = ConnectionInfoProvider.instance(context),
    private val userAgentProvider: UserAgentProvider = UserAgentProvider.instance(context),
    private val advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
) {

    /**
     * App info is read fresh on each call rather than cached, so the headers reflect whatever the
     * provider returns at that moment.
     */
    suspend fun buildHeaders(nuid: String): Map<String, String> {
        val appInfo = appInfoProvider.getAppInfo()
        return mapOf(
            "nefta-sdk-version" to sdkVersion,
            "nefta-sdk-platform" to "android",
            "nefta-sdk-bundle" to appInfo.packageName,
            "nefta-sdk-app-version" to appInfo.appVersion,
            "nefta-sdk-nuid" to nuid,
        )
    }

    /**
     * The provider reads run one after another in the coroutine before any JSON is built. The
     * connection and user-agent lookups happen inside the device block instead.
     */
    suspend fun buildInitRequest(nuid: String, sessionId: Int): JSONObject {
        val appInfo = appInfoProvider.getAppInfo()
        val deviceInfo = deviceInfoProvider.getDeviceInfo()
        val screenInfo = screenInfoProvider.getScreenInfo()
        val adInfo = advertisingIdProvider.getAdvertisingId()
        // The limit-ad-tracking flag is converted once and written to both dnt and lmt, so the two
        // fields always carry the same value.
        val lmt = adInfo.isLimitAdTrackingEnabled.toInt()

        return JSONObject().apply {
            put("nuid", nuid)
            put("session_id", sessionId)
            put("app_bundle", appInfo.packageName)
            put("app_platform", "android")
            put("app_version", appInfo.appVersion)
            put("sdk_version", sdkVersion)

            put("device", JSONObject().apply {
                put("dnt", lmt)
                put("lmt", lmt)
                put("ua", userAgentProvider.userAgentOrFallback())
                put("devicetype", deviceInfo.toOrtbDeviceType())
                put("make", deviceInfo.manufacturer)
                put("model", deviceInfo.model)
                put("os", deviceInfo.os)
                put("osv", deviceInfo.osVersion)
                put("hwv", deviceInfo.hwVersion)
                put("h", screenInfo.heightPx)
                put("w", screenInfo.widthPx)
                put("ppi", screenInfo.densityDpi)
                put("pxratio", screenInfo.density)
                put("langb", deviceInfo.language)
                put("carrier", deviceInfo.mobileCarrier)
                // When mccmnc is empty, the key is left out of the device object rather than sent
                // as an empty string.
                if (deviceInfo.mccmnc.isNotEmpty()) {
                    put("mccmnc", deviceInfo.mccmnc)
                }
                // A null connection info is passed through the safe call as a null type, and
                // toOrtbConnectionType decides the value for that case.
                put("connectiontype", connectionInfoProvider.getConnectionInfo()?.type.toOrtbConnectionType())
                put("ifa", adInfo.advertisingId)
            })

            put("user_geo", JSONObject().apply {
                // Country is written only when it is non-null and not blank. Otherwise user_geo
                // holds just utcoffset.
                country?.takeIf { it.isNotBlank() }?.let { put("country", it) }
                // getOffset gives milliseconds including daylight saving at the current instant,
                // and dividing by 60000 gives minutes. For example, UTC+5:30 gives 19800000 ms,
                // which becomes 330, and UTC-5 gives -300.
                put("utcoffset", TimeZone.getDefault().getOffset(Date().time) / 60000)
            })
        }
    }
}
