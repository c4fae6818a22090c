package io.cloudx.sdk

import androidx.startup.InitializationProvider
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.state.DeviceIdStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudXStartupInitializerTest : BackendTest() {

    @Test
    fun startupProviderWarmsUpFromTheManifest() {
        // The prewarmed-host set outlives a test; the stand-in's host may be in it from another.
        CloudXHttpClient.resetPrewarmedHostsForTest()
        // An app's start: the provider reads its manifest meta-data and AppInitializer runs the initializer.
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()
        // The warm-up is a /config hit without authorization, unlike initialize's, which carries
        // the app key. Waits up to 10 s.
        val prewarm = backend.await("/config", "", 10_000)
        assertNull(prewarm.authorization)

        val store = DeviceIdStore.instance(context)
        // The install id is stored asynchronously. Initializing after it is there lets /config
        // carry that same id.
        awaitMain { store.getString("install_id") != null }
        assertNull(initialize())
        val config = backend.requests("/config").last()
        assertEquals(store.getString("install_id"),
            JSONObject(config.body).getJSONObject("privacy").getString("installId"))
    }
}
