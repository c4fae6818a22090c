/*
 * Translates four host signals into flushes of parked fills. Memory trims at or above the
 * running-low level and low-memory calls flush every coordinator with reason "memory". IAB privacy
 * key edits and manual privacy changes flush every coordinator with "privacy_change". A destroyed
 * activity flushes only the coordinators whose fills came from it. The listener objects are fields
 * built once per instance, so stop unregisters the same instances that start registered.
 */
package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * Wires host-app lifecycle and privacy events into [AdUnitCoordinators] so that
 * parked in-flight and loaded fills are discarded when they can no longer be
 * used safely.
 *
 * [start] registers the callbacks and listeners; [stop] unregisters everything.
 */
internal class FillInventoryFlushHooks(
    context: Context,
    private val iabSharedPrefs: SharedPreferences = context.createIabSharedPreferences(),
) {

    /**
     * Callbacks are registered on the application context; if it is not an Application, the
     * activity-destroyed flush is silently skipped in both start and stop.
     */
    private val appContext: Context = context.applicationContext
    private val logger: CloudXLogger = CXLogger.forComponent("FillInventoryFlushHooks")

    fun start() {
        (appContext as? Application)?.registerActivityLifecycleCallbacks(activityCallbacks)
        appContext.registerComponentCallbacks(componentCallbacks)
        iabSharedPrefs.registerOnSharedPreferenceChangeListener(spListener)
        ManualPrivacyState.addOnChangedListener(manualListener)

        logger.d("Started")
    }

    fun stop() {
        (appContext as? Application)?.unregisterActivityLifecycleCallbacks(activityCallbacks)
        appContext.unregisterComponentCallbacks(componentCallbacks)
        iabSharedPrefs.unregisterOnSharedPreferenceChangeListener(spListener)
        ManualPrivacyState.removeOnChangedListener(manualListener)

        logger.d("Stopped")
    }

    private val componentCallbacks = object : ComponentCallbacks2 {
        // Configuration changes never flush anything.
        override fun onConfigurationChanged(newConfig: Configuration) = Unit

        override fun onLowMemory() {
            // ComponentCallbacks2.TRIM_MEMORY_COMPLETE = 80.
            onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        }

        // Example: level 10 is ignored, while 15, 80 and the low-memory path (which passes
        // TRIM_MEMORY_COMPLETE) all flush every coordinator.
        override fun onTrimMemory(level: Int) {
            if (level >= TRIM_MEMORY_RUNNING_LOW) {
                logger.i("onTrimMemory($level) — flushing uncommitted fills")
                AdUnitCoordinators.flushAll("memory")
            }
        }
    }

    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(a: Activity, b: Bundle?) = Unit
        override fun onActivityStarted(a: Activity) = Unit
        override fun onActivityResumed(a: Activity) = Unit
        override fun onActivityPaused(a: Activity) = Unit
        override fun onActivityStopped(a: Activity) = Unit
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) = Unit
        // Only coordinators whose parked fills were fetched from this activity are flushed; other
        // ad units keep theirs.
        override fun onActivityDestroyed(activity: Activity) {
            AdUnitCoordinators.flushUncommittedForActivity(activity)
        }
    }

    /**
     * Kept as a field because SharedPreferences holds change listeners weakly; the strong
     * reference keeps it alive and lets stop pass the same instance.
     */
    private val spListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        // Only changes to IAB privacy keys flush parked fills.
        if (key in PrivacyForwarder.IAB_PRIVACY_KEYS) {
            logger.i("IAB privacy key changed: $key — flushing uncommitted fills")
            AdUnitCoordinators.flushAll("privacy_change")
        }
    }

    // Flushes parked fills when the host changes its manual privacy overrides.
    private val manualListener: () -> Unit = {
        logger.i("Manual privacy state changed — flushing uncommitted fills")
        AdUnitCoordinators.flushAll("privacy_change")
    }

    private companion object {
        /**
         * Threshold for onTrimMemory; matches the platform's running-low trim level.
         */
        const val TRIM_MEMORY_RUNNING_LOW = 15
    }
}
