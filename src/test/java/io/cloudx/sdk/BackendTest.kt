package io.cloudx.sdk

import android.app.Activity
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import io.cloudx.example.showWindow
import io.cloudx.standin.BackendStandIn
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Base of the tests that run the SDK against the backend stand-in on 127.0.0.1. */
@Suppress("DEPRECATION")
abstract class BackendTest {

    /**
     * Set in startBackend before each test. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var backend: BackendStandIn
    val context: android.content.Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        backend = BackendStandIn.start()
        // Points the SDK's init request at this test's backend. It must be set before initialize.
        CXDebugConfig.initServer = CXInitServer.Custom(backend.configUrl())
    }

    @After
    fun stopBackend() {
        // The SDK is shut down before the backend closes, so the next test's initialize starts
        // fresh against a new backend.
        CXDebugConfig.deinitialize()
        backend.close()
    }

    /** Runs the main looper until [done] holds, failing after [timeoutMs]. */
    fun awaitMain(timeoutMs: Long = 20_000, done: () -> Boolean) {
        // This uses wall-clock time, which idling the shadow looper does not advance.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // check throws IllegalStateException("timed out") once the deadline passes.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs the main-thread tasks queued so far, including callbacks posted from background
            // threads.
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep lets background network and disk work move forward between idles.
            Thread.sleep(10)
        }
    }

    /** Plays the device's part for an activity the SDK started from [from]: creates and resumes it. */
    fun startNextActivity(from: Activity): Activity = io.cloudx.example.startNextActivity(from)

    /** An app's activity to show ads from, its window shown and focused as on a device. */
    fun appActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().showWindow().get()

    /** Initializes the SDK with [appKey] and returns the error, or null on success. */
    fun initialize(appKey: String = "example-app-key"): CloudXError? {
        var outcome: Any? = null
        CloudX.initialize(context, CloudXInitializationConfiguration.builder(appKey).build(),
            object : CloudXInitializationListener {
                override fun onInitialized(configuration: CloudXSdkConfiguration) { outcome = configuration }
                override fun onInitializationFailed(cloudXError: CloudXError) { outcome = cloudXError }
            })
        awaitMain { outcome != null }
        // On success outcome holds the configuration, which the safe cast turns into null.
        return outcome as? CloudXError
    }
}
