package io.cloudx.example

import android.app.Activity
import android.os.Looper
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import io.cloudx.standin.BackendStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Runs the example under Robolectric: starts the backend stand-in, points the SDK at it through
 * its one setting, and drives [ExampleActivity] as a device would.
 *
 *     mvn -B test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        // use closes the backend even when an await times out and throws.
        BackendStandIn.start().use { backend ->
            CXDebugConfig.initServer = CXInitServer.Custom(backend.configUrl())
            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().showWindow().get()

            // The empty key must fail. The run waits for that failure before initializing with a
            // real key.
            activity.initialize("")
            awaitLog(activity) { it.startsWith("initialization failed (app key '')") }
            activity.initialize("example-app-key")
            awaitLog(activity) { it.startsWith("initialized") }

            activity.showBanners()
            // The banner's revenue line is awaited before the MREC's.
            awaitLog(activity) { it.startsWith("banner: revenue paid") }
            awaitLog(activity) { it.startsWith("mrec: revenue paid") }
            // The banner's ad unit refreshes at the config's interval; the MREC's doesn't.
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
            // Two loaded lines show that one refresh happened while the looper's clock moved 30 s.
            awaitLog(activity) { _ -> activity.logLines.count { it.startsWith("banner: loaded") } >= 2 }
            fullscreen(activity, "interstitial", activity::showInterstitial)
            // The rewarded ad is watched for 60 s before closing; the others close at once, since
            // watchSeconds defaults to 0.
            fullscreen(activity, "rewarded", activity::showRewarded, watchSeconds = 60)
            fullscreen(activity, "app-open", activity::showAppOpen)
            activity.showNative()
            awaitLog(activity) { it.startsWith("native: revenue paid") }

            // The app ad unit that the config lacks.
            CloudX.createInterstitial(activity, "no-such-ad-unit").let { activity.loadAndShow("unknown ad unit", it, activity.AdLog("unknown ad unit")) }
            // The config has no such ad unit, so the run waits for a load failure rather than a
            // show.
            awaitLog(activity) { it.startsWith("unknown ad unit: load failed") }

            runUnityPart(activity)
            runNeftaPart(activity)
            // Clears the SDK's state so a later run in the same JVM starts uninitialized.
            CXDebugConfig.deinitialize()
        }
    }

    /**
     * The device's and the creative's part of a fullscreen ad: starts the ad's activity once the
     * app has shown it, lets the user watch for [watchSeconds], then the creative calls
     * mraid.close().
     */
    private fun fullscreen(activity: ExampleActivity, name: String, show: () -> Unit, watchSeconds: Long = 0) {
        show()
        awaitLog(activity) { it.startsWith("$name: loaded") }
        // Comes after the loaded line, because show, called from onAdLoaded, is what asks for the
        // activity.
        startNextActivity(activity)
        awaitLog(activity) { it.startsWith("$name: shown") }
        awaitLog(activity) { it.startsWith("$name: revenue paid") }
        ShadowLooper.idleMainLooper(watchSeconds, TimeUnit.SECONDS)
        // The name must match the one the SDK registered, or post throws.
        BrowserWebMessages.post("CloudXMRAIDBridge", """{"method":"close"}""")
        awaitLog(activity) { it.startsWith("$name: closed") }
    }
}

/**
 * Plays the device's part once an activity is set up: its window is shown and takes the focus,
 * which Robolectric leaves to the test.
 */
fun <A : Activity> ActivityController<A>.showWindow(): ActivityController<A> {
    get().window.decorView.viewRootImpl.dispatchAppVisibility(true)
    // Focus follows visibility, the order a device gives them in.
    return windowFocusChanged(true)
}

/** Plays the device's part for an activity the SDK started from [from]: creates, resumes and shows it. */
fun startNextActivity(from: Activity): Activity {
    // Idles first so that an activity start still queued on the main looper has been recorded.
    shadowOf(Looper.getMainLooper()).idle()
    // Falls back to the application for starts made from the application's context.
    val intent = shadowOf(from).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().showWindow().get()
}

/** Runs the main looper, its clock moving on as a device's does, until the example logs a line that [match] accepts. */
fun awaitLog(activity: ExampleActivity, timeoutMs: Long = 20_000, match: (String) -> Boolean) {
    // The timeout runs on the wall clock. Each pass moves the looper's clock 20 ms and sleeps 20
    // ms, so the looper's clock keeps pace with real time, and other threads get real time to
    // work.
    val end = System.currentTimeMillis() + timeoutMs
    while (activity.logLines.none(match)) {
        // On timeout the message lists every line logged so far.
        check(System.currentTimeMillis() < end) { "timed out; the example logged: ${activity.logLines}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}
