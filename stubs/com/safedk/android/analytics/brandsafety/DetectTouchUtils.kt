// Plain stand-in for SafeDK (com.safedk.android, the brand-safety instrumentation), not the real SDK,
// for building and running this project. Only the members this project calls are present.
package com.safedk.android.analytics.brandsafety

import android.view.MotionEvent
import android.view.View
import java.lang.ref.WeakReference

/** Records the last touch an SDK package reported on one of its views. */
object DetectTouchUtils {
    private val lastTouchedView = mutableMapOf<String, WeakReference<View>>()

    @JvmStatic
    fun viewOnTouch(sdkPackageName: String, view: View?, event: MotionEvent?) {
        if (view == null || event == null) return
        if (event.actionMasked != MotionEvent.ACTION_DOWN) return
        synchronized(lastTouchedView) { lastTouchedView[sdkPackageName] = WeakReference(view) }
    }

}
