/*
 * Reads screen size and density once, on the first getScreenInfo call, and returns that same
 * result afterwards. When buildInfo reports R or later, it uses the window manager's maximum
 * window metrics with the resources' density. Otherwise it reads the default display's real
 * metrics. instance returns the provider held by a ContextSingleton and is marked for main-thread
 * use.
 */
package io.cloudx.sdk.internal.screen

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.annotation.MainThread
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.pxToDp

internal class ScreenInfoProvider(
	private val context: Context,
	private val buildInfo: BuildInfoProvider,
) {

	/**
	 * Lazy caching means a later rotation or display change is not reflected in the returned
	 * value.
	 */
	private val cachedScreenInfo: ScreenInfo by lazy(::computeScreenInfo)

	fun getScreenInfo(): ScreenInfo = cachedScreenInfo

	private fun computeScreenInfo(): ScreenInfo {
		// The !! throws if the window manager service is unavailable.
		val windowManager = ContextCompat.getSystemService(context, WindowManager::class.java)!!
		return if (buildInfo.isAtLeastR()) {
			windowManager.getScreenInfoModernApi(context)
		} else {
			windowManager.getScreenInfoLegacyApi()
		}
	}

	/**
	 * Uses the Android 11+ maximum window metrics to compute screen info.
	 */
	@RequiresApi(Build.VERSION_CODES.R)
	private fun WindowManager.getScreenInfoModernApi(context: Context): ScreenInfo {
		val maxBounds = maximumWindowMetrics.bounds
		val dm = context.resources.displayMetrics
		return ScreenInfo(
			widthPx = maxBounds.width(),
			heightPx = maxBounds.height(),
			widthDp = maxBounds.width().pxToDp(dm.density),
			heightDp = maxBounds.height().pxToDp(dm.density),
			densityDpi = dm.densityDpi,
			density = dm.density,
		)
	}

	/**
	 * Pre-Android 11 path: real metrics of the default display, or the resources' display metrics
	 * when there is no default display.
	 */
	@Suppress("DEPRECATION")
	private fun WindowManager.getScreenInfoLegacyApi(): ScreenInfo {
		val dm = DisplayMetrics()
		if (defaultDisplay != null) {
			defaultDisplay.getRealMetrics(dm)
		} else {
			dm.setTo(context.resources.displayMetrics)
		}
		return ScreenInfo(
			widthPx = dm.widthPixels,
			heightPx = dm.heightPixels,
			widthDp = dm.widthPixels.pxToDp(dm.density),
			heightDp = dm.heightPixels.pxToDp(dm.density),
			densityDpi = dm.densityDpi,
			density = dm.density,
		)
	}

	companion object {

		/**
		 * Each provider built here gets a new BuildInfoProvider.
		 */
		private val singleton = ContextSingleton { ScreenInfoProvider(it, BuildInfoProvider()) }

		@MainThread
		fun instance(context: Context): ScreenInfoProvider = singleton.get(context)
	}
}
