package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.renderer.renderJsTemplate
import io.cloudx.sdk.internal.renderer.toJavaScriptPlaceholderValue
import io.cloudx.sdk.internal.screen.ScreenInfoProvider
import java.io.IOException
import kotlin.jvm.Throws

internal class MraidJavaScriptBuilder(
    private val context: Context,
    private val screenInfoProvider: ScreenInfoProvider = ScreenInfoProvider.instance(context),
    private val appInfoProvider: AppInfoProvider = AppInfoProvider.instance(context)
) {
    /**
     * Renders the `cloudx_mraid.js` template for the given placement type and device-info
     * inputs. The most recent render is cached by its render key; a call with the same key
     * returns the cached result.
     *
     * @throws java.io.IOException if `cloudx_mraid.js` is missing or unreadable in the app assets.
     */
    @Throws(IOException::class)
    fun build(
        placementType: MraidPlacementType,
        supportsInlineVideo: Boolean,
        advertisingId: String,
        lat: Boolean,
        template: String = MraidJavaScriptAsset.load(context),
        // Defaults to whether SDK logging is enabled at all.
        rendererDebug: Boolean = LogcatHandler.minLevel != CloudXLogLevel.NONE
    ): String {
        // Screen size and app id are read on every call, so a rotation or package change gives a
        // new key and a fresh render.
        val screenInfo = screenInfoProvider.getScreenInfo()
        val appId = appInfoProvider.effectivePackageName()
        // Every input that reaches a placeholder is part of the key, so a hit returns exactly what
        // rendering would produce.
        val renderKey = RenderKey(
            placementType,
            supportsInlineVideo,
            screenInfo.widthDp,
            screenInfo.heightDp,
            advertisingId,
            lat,
            rendererDebug,
            appId
        )
        // The key omits the template, so a call with a different template but an equal key returns
        // the earlier render.
        cachedRender?.let { (cachedKey, cachedJs) ->
            if (cachedKey == renderKey) return cachedJs
        }
        val rendered = renderJsTemplate(
            template,
            mapOf(
                "SDK_VERSION" to toJavaScriptPlaceholderValue("4.7.0"),
                "BRIDGE_NAME" to "CloudXMRAIDBridge",
                "IFA" to toJavaScriptPlaceholderValue(advertisingId),
                // Raw boolean JS literal, not a quoted string.
                "LIMIT_AD_TRACKING" to lat.toString(),
                "PLACEMENT_TYPE" to toJavaScriptPlaceholderValue(placementType.value),
                "SCREEN_WIDTH" to screenInfo.widthDp.toString(),
                "SCREEN_HEIGHT" to screenInfo.heightDp.toString(),
                // Same dp values as SCREEN_WIDTH/SCREEN_HEIGHT.
                "MAX_WIDTH" to screenInfo.widthDp.toString(),
                "MAX_HEIGHT" to screenInfo.heightDp.toString(),
                // Raw boolean JS literal, like LIMIT_AD_TRACKING above.
                "RENDERER_DEBUG" to rendererDebug.toString(),
                "APP_ID" to toJavaScriptPlaceholderValue(appId)
            )
        )
        // Only one render is kept; alternating between two keys, such as two placement types,
        // re-renders on every call.
        cachedRender = renderKey to rendered
        return rendered
    }

    /**
     * Stored in the companion, so the cached render is shared by all builder instances; the pair
     * is written as one reference so readers never see a key with another key's script.
     */
    companion object {
        @Volatile
        private var cachedRender: Pair<RenderKey, String>? = null
    }
}
