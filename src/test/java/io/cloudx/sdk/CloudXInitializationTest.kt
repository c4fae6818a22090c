/*
 * Checks CloudX.initialize against the local backend. A known app key fetches /config with the key
 * as a bearer token and leaves the SDK initialized. A blank key fails before any request, and an
 * unknown key fails with NETWORK_CLIENT_ERROR.
 */
package io.cloudx.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudXInitializationTest : BackendTest() {

    @Test
    fun initializesAgainstTheBackend() {
        assertNull(initialize())
        assertTrue(CloudX.isInitialized())
        val request = backend.requests("/config").single()
        assertEquals("Bearer example-app-key", request.authorization)
    }

    @Test
    fun blankAppKeyFailsWithoutAsking() {
        // A key of only spaces counts as blank.
        val error = initialize("  ")
        assertEquals(CloudXErrorCode.INVALID_APP_KEY, error?.code)
        assertTrue(backend.requests("/config").isEmpty())
        assertFalse(CloudX.isInitialized())
    }

    @Test
    fun unknownAppKeyFails() {
        val error = initialize("no-such-key")
        assertEquals(CloudXErrorCode.NETWORK_CLIENT_ERROR, error?.code)
        assertFalse(CloudX.isInitialized())
    }
}
