package com.zenmetra.webview

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import com.google.android.ump.ConsentForm
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.nio.ByteBuffer

/** Drives the web-view plug-in as a Unity game's C# side does, with the activity from [UnityPlayer]. */
@RunWith(RobolectricTestRunner::class)
class ZenmetraWebViewPluginTest {

    private val appId = "ca-app-pub-0000000000000000~0000000000"

    @Before
    fun setUpUnity() {
        // Each test gets a fresh activity, taken through its whole setup lifecycle, as
        // UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Otherwise messages from an earlier test would show up in sent().
        UnityPlayer.sentMessages.clear()
    }

    @After
    fun tearDownUnity() {
        // Cleared so that a later test never sees this test's activity.
        UnityPlayer.currentActivity = null
    }

    /**
     * Runs the work posted to the main looper; the plug-in's callbacks and messages arrive only
     * after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each message's parts are joined by spaces: receiver, method, argument.
     */
    private fun sent() = UnityPlayer.sentMessages.map { it.joinToString(" ") }

    /** A 16x8 page at [url]; the browser shadow finishes its load on the main looper. */
    private fun loadPage(url: String) = ZenmetraWebBitmap("page-1", 16, 8, "ZenmetraManager").apply { LoadURL(url); idle() }

    /** The browser's request for [url], as the client's callbacks get it. */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        // Only .html URLs count as main-frame requests, and this decides between a page error and
        // a minor error.
        override fun isForMainFrame() = url.endsWith(".html")
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun pageErrorIsReportedOnceAndSubResourceErrorOnlyAsMinor() {
        val page = loadPage("https://zenmetra.example/page.html")
        val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null)
        // The browser's part: a 404 for an image of the page, then for the page itself.
        page.webView.webViewClient.onReceivedHttpError(page.webView, request("https://zenmetra.example/logo.png"), notFound)
        page.CopyWebpage()
        assertEquals("HttpError 404 Not Found", page.GetMinorError())
        page.webView.webViewClient.onReceivedError(page.webView, request("https://zenmetra.example/font.woff"), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        page.CopyWebpage()
        // A later sub-resource error replaces the earlier minor error.
        assertEquals("Error -2 net::ERR_NAME_NOT_RESOLVED", page.GetMinorError())
        // Sub-resource errors never send a message to Unity.
        assertEquals(emptyList<String>(), sent())

        page.webView.webViewClient.onReceivedHttpError(page.webView, request("https://zenmetra.example/page.html"), notFound)
        page.CopyWebpage()
        // Two copies after the page error still produce a single WebPageErrored message.
        page.CopyWebpage()
        // The message argument is the page id, then "^", then the error and the URL that failed.
        assertEquals(listOf("ZenmetraManager WebPageErrored page-1^HttpError 404 Not Found loading https://zenmetra.example/page.html"), sent())
        // The next page is copied again.
        page.LoadURL("about:blank")
        idle()
        assertTrue(page.CopyWebpage())
    }

    @Test
    fun frameIsCopiedCentredIntoTheTextureWithoutTheNativeLibraryAndHashed() {
        val page = loadPage("https://zenmetra.example/page.html")
        // Robolectric's WebView leaves its frame and painting to the browser, which does neither here:
        // the test gives it the page's size, and a view inside it paints the page, dark left, light right.
        val painted = Bitmap.createBitmap(IntArray(16 * 8) { if (it % 16 < 8) Color.DKGRAY else Color.LTGRAY }, 16, 8, Bitmap.Config.ARGB_8888)
        // Setting right and bottom directly gives the WebView its 16x8 size without a layout pass.
        page.webView.apply { right = 16; bottom = 8 }.addView(object : View(page.webView.context) {
            override fun onDraw(canvas: Canvas) = canvas.drawBitmap(painted, 0f, 0f, null)
        }.apply { layout(0, 0, 16, 8) })
        // Unity copies the page each frame until it sees content (random pixel samples).
        assertTrue((1..50).any { page.CopyWebpage() })

        // A 24x16 texture on a red background; the 16x8 page is centred with (24-16)/2 = 4 px and
        // (16-8)/2 = 4 px borders, so it spans x 4..19 and y 4..11.
        val texture = ZenmetraJavaWebTexture(page, 24, 16, 0, 0, "255,0,0", true)
        val errors = texture.ReadErrors()
        // The native library does not load here; its error is reported, and the copy below still
        // happens.
        assertTrue(errors, errors.startsWith("^Error loading native library"))
        val data = texture.GetData()
        // Data is handed out once; an immediate second read returns null.
        assertNull(texture.GetData())
        // The returned bytes are ARGB_8888 pixels, row by row.
        val copied = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888).apply { copyPixelsFromBuffer(ByteBuffer.wrap(data)) }
        assertEquals(listOf(Color.RED, Color.DKGRAY, Color.LTGRAY, Color.RED),
            listOf(copied.getPixel(3, 3), copied.getPixel(4, 4), copied.getPixel(19, 11), copied.getPixel(20, 12)))

        // Each row of the hash's 8x8 grid: four dark cells, then four light ones.
        page.calculateHash()
        // Each row byte is 0x0F, or 0000 1111: dark cells give 0 bits and light cells give 1 bits.
        // Eight rows give eight bytes.
        assertEquals(listOf("ZenmetraManager HashCalculated page-1," + Base64.encodeToString(ByteArray(8) { 0x0F }, Base64.NO_WRAP)), sent())
    }

    @Test
    fun consentOutsideTheGdprIsNotRequired() {
        // With no region qualifier the device is outside the EEA: no form is shown and gdpr=false.
        ZenmetraUMPWrapper().loadUMP("ZenmetraManager", appId, "", false)
        idle()
        assertEquals(listOf("ZenmetraManager TCFStringRecieved required=false,gdpr=false"), sent())
    }

    /** The user's choice on the consent form: vendor 755 and the purposes in [purposes]. */
    private fun userChooses(tcString: String, purposes: String) {
        // The vendor consents string has a single 1, at position 755, after 754 zeros.
        ConsentForm.userChoice = mapOf("IABTCF_TCString" to tcString, "IABTCF_PurposeConsents" to purposes,
            "IABTCF_VendorConsents" to "0".repeat(754) + "1")
    }

    @Test
    @Config(qualifiers = "de-rDE")
    fun consentInTheEeaIsAskedThroughTheFormKeptAndAskedAgainAfterReset() {
        val wrapper = ZenmetraUMPWrapper()
        userChooses("tc-first", "1100001011")
        wrapper.loadUMP("ZenmetraManager", appId, "hashed-device-id", false)
        idle()
        // A later start reports the stored choice without the form; a reset shows it again.
        userChooses("tc-second", "1111111111")
        wrapper.loadUMP("ZenmetraManager", appId, "hashed-device-id", false)
        idle()
        // The last argument is the reset flag; the form is shown again and reports the second
        // choice.
        wrapper.loadUMP("ZenmetraManager", appId, "hashed-device-id", true)
        idle()
        val first = "ZenmetraManager TCFStringRecieved required=true,tcf=tc-first,gdpr=true,can_show_ads=true,can_show_personalised_ads=false"
        // "=false" appears only once in the first message, so the third message is the first with
        // tc-second and can_show_personalised_ads=true.
        assertEquals(listOf(first, first, first.replace("first", "second").replace("=false", "=true")), sent())
    }
}
