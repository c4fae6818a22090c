package androidx.lifecycle

import android.content.Context

/**
 * Does what ProcessLifecycleInitializer does in an app, whose merged manifest lists it under
 * androidx.startup's provider: makes ProcessLifecycleOwner follow the app's activities. Neither
 * runs under Robolectric here.
 */
fun startProcessLifecycle(context: Context) {
    // Same order as ProcessLifecycleInitializer: the dispatcher first, then the owner.
    LifecycleDispatcher.init(context)
    ProcessLifecycleOwner.init(context)
}
