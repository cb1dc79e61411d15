package online.garvarel.pos

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Test helpers: the app as the host starts it, and what the page and the user see of it. */
object Shell {
    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("garvarel_prefs", Context.MODE_PRIVATE)

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun web(a: MainActivity): WebView = a.findViewById(R.id.web)

    /** Starts the page that the app loaded, as the WebView reports it; returns what the page reaches as `GarvarelBridge`. */
    fun bridge(a: MainActivity): MainActivity.Bridge {
        val shadow = shadowOf(web(a))
        shadow.webViewClient.onPageStarted(web(a), shadow.lastLoadedUrl, null)
        return shadow.getJavascriptInterface("GarvarelBridge") as MainActivity.Bridge
    }

    /** Long-presses the hot corner and types into the settings dialog's ip, port and dots fields. */
    fun openSettings(a: MainActivity, ip: String, port: String, dots: String): AlertDialog {
        a.findViewById<View>(R.id.hotcorner).performLongClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val form = shadowOf(dialog).view as LinearLayout
        listOf(ip, port, dots).forEachIndexed { i, text -> (form.getChildAt(i + 1) as EditText).setText(text) }
        return dialog
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until a background job shows its toast; returns the toast's text. */
    fun awaitToast(): String {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.let { ShadowToast.reset(); return it }
            Thread.sleep(50)
        }
        throw AssertionError("no toast")
    }
}
