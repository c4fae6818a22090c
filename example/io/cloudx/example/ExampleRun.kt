package io.cloudx.example

import android.os.Looper
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import io.cloudx.standin.BackendStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
        BackendStandIn.start().use { backend ->
            CXDebugConfig.initServer = CXInitServer.Custom(backend.configUrl())
            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()

            activity.initialize("")
            awaitLog(activity) { it.startsWith("initialization failed (app key '')") }
            activity.initialize("example-app-key")
            awaitLog(activity) { it.startsWith("initialized") }
        }
    }
}

/** Runs the main looper until the example logs a line that [match] accepts. */
fun awaitLog(activity: ExampleActivity, timeoutMs: Long = 20_000, match: (String) -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (activity.logLines.none(match)) {
        check(System.currentTimeMillis() < end) { "timed out; the example logged: ${activity.logLines}" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
