/*
 * Builds the SDK description block sent with requests by merging a cached snapshot of app, device
 * and screen facts with values sampled at call time. Callers use create. Its first successful call
 * runs buildStable, which queries the app, device, screen and install-source providers in turn,
 * and later calls reuse that snapshot. All providers and clock lambdas are constructor parameters
 * with defaults, so each can be replaced by a fixed value.
 */
package io.cloudx.sdk.internal.wire.v2

import android.content.Context

import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.appinfo.InstallSourceProvider
import io.cloudx.sdk.internal.buildinfo.VirtualDeviceDetector
import io.cloudx.sdk.internal.common.service.AppUptime
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.connectioninfo.toOrtbConnectionType
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.httpclient.WebViewInfoProvider
import io.cloudx.sdk.internal.screen.ScreenInfoProvider

import java.util.Date
import java.util.TimeZone

/**
 * Assembles the [SDKBlock] from the internal providers. App, device and screen
 * values are built once and cached in a single [Stable]. The user agent, the
 * connection type, the WebView version, the UTC offset and the uptimes are
 * read on every call.
 */
internal class SDKBlockProvider(
  private val context: Context,
  private val sdkVersion: String = "4.7.0",
  private val pluginVersion: String? = null,
  private val appInfoProvider: AppInfoProvider = AppInfoProvider.instance(context),
  private val deviceInfoProvider: DeviceInfoProvider = DeviceInfoProvider.instance(context),
  private val screenInfoProvider: ScreenInfoProvider = ScreenInfoProvider.instance(context),
  private val connectionInfoProvider: ConnectionInfoProvider = ConnectionInfoProvider.instance(context),
  private val userAgentProvider: UserAgentProvider = UserAgentProvider.instance(context),
  private val webViewInfoProvider: WebViewInfoProvider = WebViewInfoProvider.instance(context),
  private val installSourceProvider: InstallSourceProvider = InstallSourceProvider.instance(context),
  private val isVirtualDevice: () -> Boolean = { VirtualDeviceDetector.isVirtualDevice() },
  private val utcOffsetMinutes: () -> Int = { TimeZone.getDefault().getOffset(Date().time) / 60_000 },
  private val appUptimeMs: () -> Long = { AppUptime.millis() },
  private val appUptimeWallMs: () -> Long = { AppUptime.wallMillis() },
) {

  // Null until the first build completes. It is marked volatile so that a snapshot written by one
  // thread is seen by calls made on other threads.
  @Volatile
  private var stable: Stable? = null

  suspend fun create(): SDKBlock {
    // The field is read once into a local, so the whole block uses a single snapshot. If
    // buildStable throws, nothing is stored and the next call tries again.
    val stable = this.stable ?: buildStable().also { this.stable = it }

    // Fields not taken from the snapshot are sampled here on every call. A null connection info
    // gives a null type, which toOrtbConnectionType then maps. The UTC offset is the default
    // zone's offset at this moment in whole minutes: a zone at UTC+5:30 gives 19,800,000 ms /
    // 60,000 = 330. A daylight-saving shift therefore shows up on the next call.
    return SDKBlock(
      appBundle = stable.appBundle,
      appVersion = stable.appVersion,
      appBuildNumber = stable.appBuildNumber,
      appDistribution = stable.appDistribution,
      sdkVersion = sdkVersion,
      pluginVersion = pluginVersion,
      deviceOS = stable.deviceOS,
      osVersion = stable.osVersion,
      deviceMake = stable.deviceMake,
      deviceModel = stable.deviceModel,
      deviceType = stable.deviceType,
      deviceLanguage = stable.deviceLanguage,
      deviceUA = userAgentProvider.userAgentOrFallback(),
      deviceScreenW = stable.deviceScreenW,
      deviceScreenH = stable.deviceScreenH,
      devicePPI = stable.devicePPI,
      screenScale = stable.screenScale,
      deviceConnectionType = connectionInfoProvider.getConnectionInfo()?.type.toOrtbConnectionType(),
      deviceCarrier = stable.deviceCarrier,
      isVirtualDevice = stable.isVirtualDevice,
      androidApiLevel = stable.androidApiLevel,
      androidWebViewVersion = webViewInfoProvider.versionOrNull(),
      geoUtcoffset = utcOffsetMinutes(),
      appUptimeMs = appUptimeMs(),
      appUptimeWallMs = appUptimeWallMs(),
    )
  }

  // The provider calls run one after another in this suspend function.
  private suspend fun buildStable(): Stable {
    val appInfo = appInfoProvider.getAppInfo()
    val device = deviceInfoProvider.getDeviceInfo()
    val screen = screenInfoProvider.getScreenInfo()

    // Blank version code and carrier strings become null, so "" is sent as absent. The tablet flag
    // is reduced to "tablet" or "phone", and the density float is widened to Double. The
    // virtual-device check runs only here, so its result stays fixed with the snapshot.
    return Stable(
      appBundle = appInfo.packageName,
      appVersion = appInfo.appVersion,
      appBuildNumber = appInfo.versionCode.ifBlank { null },
      // Installer package name, used as the distribution channel.
      appDistribution = installSourceProvider.getInstallerPackage(),
      deviceOS = device.os,
      osVersion = device.osVersion,
      deviceMake = device.manufacturer,
      deviceModel = device.model,
      deviceType = if (device.isTablet) "tablet" else "phone",
      deviceLanguage = device.language,
      deviceScreenW = screen.widthPx,
      deviceScreenH = screen.heightPx,
      devicePPI = screen.densityDpi,
      screenScale = screen.density.toDouble(),
      deviceCarrier = device.mobileCarrier.ifBlank { null },
      isVirtualDevice = isVirtualDevice(),
      androidApiLevel = device.apiLevel,
    )
  }

  // Holds only read-only values, so a snapshot never changes once it is published.
  private class Stable(
    val appBundle: String,
    val appVersion: String,
    val appBuildNumber: String?,
    val appDistribution: String?,
    val deviceOS: String,
    val osVersion: String,
    val deviceMake: String,
    val deviceModel: String,
    val deviceType: String,
    val deviceLanguage: String,
    val deviceScreenW: Int,
    val deviceScreenH: Int,
    val devicePPI: Int,
    val screenScale: Double,
    val deviceCarrier: String?,
    val isVirtualDevice: Boolean,
    val androidApiLevel: Int,
  )
}
