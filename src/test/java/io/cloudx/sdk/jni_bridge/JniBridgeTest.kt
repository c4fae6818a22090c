/*
 * Checks two JniBridge conversions: integer privacy states to nullable flags, and log-level names
 * to LogcatHandler.minLevel. The level change only shows once the main looper is idled, so the
 * test idles it before reading.
 */
package io.cloudx.sdk.jni_bridge

import android.os.Looper
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.LogcatHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JniBridgeTest {

    @After
    fun resetLogLevel() {
        // minLevel is shared state, so each test puts it back to NONE for the tests that follow.
        LogcatHandler.minLevel = CloudXLogLevel.NONE
    }

    @Test
    fun privacyStateCodesMapToNullableFlags() {
        assertEquals(null, JniBridge.toPrivacyFlag("test", -1))
        assertEquals(false, JniBridge.toPrivacyFlag("test", 0))
        assertEquals(true, JniBridge.toPrivacyFlag("test", 1))
        // Unknown codes are treated as unknown, not guessed.
        assertEquals(null, JniBridge.toPrivacyFlag("test", 2))
        assertEquals(null, JniBridge.toPrivacyFlag("test", -2))
    }

    @Test
    fun logLevelNamesMatchIgnoringCaseAndUnknownNamesKeepTheLevel() {
        JniBridge.setMinLogLevel("warn")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CloudXLogLevel.WARN, LogcatHandler.minLevel)

        JniBridge.setMinLogLevel("Verbose")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CloudXLogLevel.VERBOSE, LogcatHandler.minLevel)

        JniBridge.setMinLogLevel("loud")
        JniBridge.setMinLogLevel("")
        shadowOf(Looper.getMainLooper()).idle()
        // Neither an unknown name nor an empty one changes the level set before them.
        assertEquals(CloudXLogLevel.VERBOSE, LogcatHandler.minLevel)
    }
}
