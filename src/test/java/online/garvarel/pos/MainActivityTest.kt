/*
 * Drives MainActivity under Robolectric through the Shell helpers: launch, page start and finish,
 * back handling, the file chooser, the page bridge's printer settings and the hidden settings
 * dialog. Each test reads its results from the WebView shadow, the shared preferences or the
 * latest toast. The file-chooser test plants a proxy WebView provider for its run, because the
 * chooser's result is parsed through WebViewFactory's statics.
 */
package online.garvarel.pos

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import java.lang.reflect.Proxy
import online.garvarel.pos.Shell.bridge
import online.garvarel.pos.Shell.click
import online.garvarel.pos.Shell.launch
import online.garvarel.pos.Shell.openSettings
import online.garvarel.pos.Shell.prefs
import online.garvarel.pos.Shell.web
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLoadsThePosAppAnnouncesTheShellAndMigratesTheOldIp() {
        prefs().edit().putString("ip", "192.168.1.203").commit()
        val view = web(launch())
        val web = shadowOf(view)
        assertEquals("https://pos-shop.example/pos/login.php", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("GarvarelBridge") is MainActivity.Bridge)
        // The shadow WebView loads nothing, so the finish callback is called by hand to make the
        // activity inject its announcement script.
        web.webViewClient.onPageFinished(view, web.lastLoadedUrl)
        assertTrue(web.lastEvaluatedJavascript.contains("window.__GARVAREL_NATIVE__=true"))
        assertTrue(web.lastEvaluatedJavascript.contains("garvarel-native-ready"))
        assertEquals("192.168.1.2", prefs().getString("ip", ""))
    }

    @Test
    fun backGoesBackInTheWebHistoryElseCloses() {
        val a = launch()
        val web = shadowOf(web(a))
        // canGoBack picks the branch: true goes back exactly once and keeps the activity, false
        // finishes it.
        web.setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(a.isFinishing)
        web.setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    /** Plays the WebView's part in reading a chooser's result, which Robolectric has no provider for. */
    private fun withWebViewStatics(block: () -> Unit) {
        // Answers only parseFileChooserResult, and only for RESULT_OK with a data Uri, with a
        // one-element array; any other call or a cancel gives null, which the page callback then
        // receives.
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, m, args ->
            val data = (args?.getOrNull(1) as Intent?)?.data
            if (m.name == "parseFileChooserResult" && args[0] == Activity.RESULT_OK && data != null) arrayOf(data) else null
        }
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, m, _ ->
            if (m.name == "getStatics") statics else null
        }
        // The provider is set in WebViewFactory's static field by reflection and cleared in
        // finally, so no later test sees it.
        val field = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
        field.set(null, provider)
        try { block() } finally { field.set(null, null) }
    }

    @Test
    fun fileChooserHandsThePickedFileOrCancelBackToThePage() = withWebViewStatics {
        val a = launch()
        val picked = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val chrome = shadowOf(web(a)).webChromeClient
        // A true result means the activity took the request; it then starts a chooser for result
        // that wraps the params' intent.
        assertTrue(chrome.onShowFileChooser(web(a), ValueCallback { picked.add(it) }, params))
        val chooser = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        assertEquals(listOf(Uri.parse("content://media/1")), picked.single()?.toList())

        // A second request after the first result still reaches the callback, exactly once, with
        // null on cancel.
        assertTrue(chrome.onShowFileChooser(web(a), ValueCallback { picked.add(it) }, params))
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(2, picked.size)
        assertNull(picked[1])
    }

    @Test
    fun bridgeAnswersThePagesQueries() {
        val bridge = bridge(launch())
        assertTrue(bridge.isNative())
        assertFalse(bridge.hasInnerPrinter())
        // With nothing saved, the bridge reports an empty ip, port 9100, 576 dots and no built-in
        // printer.
        assertEquals("""{"ip":"","port":9100,"dots":576,"inner":false,"has_inner":false}""", bridge.getPrinter())
    }

    @Test
    fun setPrinterSavesTheSettingsWithDefaultsForUnsetPortAndDots() {
        val bridge = bridge(launch())
        // The ip is stored trimmed.
        bridge.setPrinter(" 127.0.0.1 ", 9200, 384)
        assertEquals("""{"ip":"127.0.0.1","port":9200,"dots":384,"inner":false,"has_inner":false}""", bridge.getPrinter())
        // Port 0 falls back to 9100, while dots of -1 leaves the earlier 384 in place.
        bridge.setPrinter("127.0.0.1", 0, -1)
        assertEquals("""{"ip":"127.0.0.1","port":9100,"dots":384,"inner":false,"has_inner":false}""", bridge.getPrinter())
    }

    @Test
    fun settingsDialogSavesWhatWasTypedAndCancelKeepsIt() {
        val a = launch()
        // The port field holds text that is no number, so 9100 is stored; the positive button
        // saves and shows a toast.
        click(openSettings(a, "127.0.0.1", "abc", "384"), AlertDialog.BUTTON_POSITIVE)
        assertEquals("حُفظ", ShadowToast.getTextOfLatestToast())
        assertEquals("127.0.0.1", prefs().getString("ip", null))
        assertEquals(9100, prefs().getInt("port", 0))
        assertEquals(384, prefs().getInt("dots", 0))

        val dialog = openSettings(a, "10.0.0.9", "9300", "576")
        // Cancel dismisses the dialog and leaves the first save untouched.
        click(dialog, AlertDialog.BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
        assertEquals("127.0.0.1", prefs().getString("ip", null))
        assertEquals(9100, prefs().getInt("port", 0))
    }
}
