/*
 * Hosts the POS web page in a WebView and gives it a JavaScript object named GarvarelBridge for
 * printing receipts and reading or saving printer settings. Bridge calls that print or save first
 * pass ownPage, which compares the loaded page with START_URL. HTML is rasterized to a bitmap on
 * the UI thread, or base64 is decoded into bytes, and a background thread then sends the result to
 * either the built-in printer or a network printer. Each attempt ends in a toast. The bridge, the
 * long-press dialog and the small getters all read and write the same SharedPreferences file.
 */
package online.garvarel.pos

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * WebView shell for the POS web app.
 *
 *   • JS bridge (isNative / setPrinter / printTo / printRaw) — HTML receipts are rasterized and sent as image
 *   • Hidden hot-corner (long-press) opens printer settings
 */
class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private val PREF = "garvarel_prefs"
    /**
     * Evaluated lazily on first use and then cached, so the built-in printer is probed once per
     * activity instance.
     */
    private val hasInner by lazy { SunmiInner.available(this) }
    private fun prefs() = getSharedPreferences(PREF, MODE_PRIVATE)

    /**
     * An empty string means no network printer is saved, and useInner treats that as permission to
     * use the built-in printer.
     */
    private fun printerIp(): String = prefs().getString("ip", "") ?: ""
    private fun printerPort(): Int = prefs().getInt("port", 9100)
    /**
     * The width default depends on the hardware: SunmiInner.DOTS_58 when a built-in printer
     * exists, otherwise 576.
     */
    private fun printerDots(): Int = prefs().getInt("dots", if (hasInner) SunmiInner.DOTS_58 else 576)
    /**
     * When nothing is saved yet, this defaults to true exactly when a built-in printer exists.
     */
    private fun innerOn(): Boolean = prefs().getBoolean("inner", hasInner)
    /** The built-in printer is used only when enabled and no network printer IP is given or saved. */
    private fun useInner(ip: String): Boolean = innerOn() && ip.isBlank() && printerIp().isBlank()

    private val START_URL = "https://pos-shop.example/pos/login.php"

    /** The page the WebView shows; the bridge prints and saves settings only for START_URL's origin. */
    @Volatile private var pageUrl: String? = null
    /**
     * Only scheme and authority are compared, so any path on the same host passes. A null pageUrl
     * returns false, so guarded bridge calls do nothing until the first page starts loading. The
     * authority includes an explicit port, so a page with ":443" written out does not match a
     * START_URL without it.
     */
    private fun ownPage(): Boolean {
        val page = Uri.parse(pageUrl ?: return false)
        val own = Uri.parse(START_URL)
        return page.scheme == own.scheme && page.authority == own.authority
    }

    /**
     * Holds the page's pending file-input request. It is cleared before delivery so each callback
     * receives exactly one value.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            val cb = filePathCallback ?: return@registerForActivityResult
            filePathCallback = null
            // parseResult yields null on cancel, which still completes the page's request.
            cb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Give the printer driver an application context.
        EscPosImagePrinter.appContext = applicationContext

        // Migrate a stale saved IP to the current printer IP.
        if (prefs().getString("ip", "") == "192.168.1.203") {
            // apply writes to disk asynchronously, but the in-memory prefs already return the new
            // value to every later read.
            prefs().edit().putString("ip", "192.168.1.2").apply()
        }
        // Bind the built-in printer if present.
        if (hasInner) {
            // A failed bind is swallowed here. Later print calls report their own failures through
            // the error strings they return.
            runCatching { SunmiInner.bind(applicationContext) }
        }

        // Draw the whole document, not only the visible part.
        runCatching { WebView.enableSlowWholeDocumentDraw() }

        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)

        // ── WebView settings ───────────────────────────────────────────────
        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, so it needs the web instance.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        // Registered before loadUrl, so the object already exists when the first page runs its
        // scripts.
        web.addJavascriptInterface(Bridge(), "GarvarelBridge")

        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Any earlier unanswered request is completed with null before the new callback is
                // stored, so no page request is left hanging.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback
                return try {
                    val intent = fileChooserParams.createIntent()
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    fileChooserLauncher.launch(Intent.createChooser(intent, "اختر ملفاً"))
                    true
                } catch (_: Throwable) {
                    // Returning false reports that no chooser opened. The callback is dropped so
                    // the launcher result cannot invoke it later.
                    this@MainActivity.filePathCallback = null
                    false
                }
            }
        }

        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // ownPage reads this value, so the origin check follows each navigation as soon as
                // it starts.
                pageUrl = url
            }

            // Runs after every page load, so a page can either test the flag or listen for the
            // garvarel-native-ready event.
            override fun onPageFinished(view: WebView, url: String?) {
                // Announce the native shell to the page.
                view.evaluateJavascript(
                    "window.__GARVAREL_NATIVE__=true;window.dispatchEvent(new Event('garvarel-native-ready'));", null
                )
            }
        }

        // ── Hidden hot-corner: long-press → printer settings ───────────────
        findViewById<View>(R.id.hotcorner).setOnLongClickListener { showPrinterDialog(); true }

        if (savedInstanceState == null) web.loadUrl(START_URL)
    }

    override fun onBackPressed() {
        // The Back key walks the WebView history first and leaves the activity only when there is
        // no earlier page.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    // ── JavaScript bridge exposed to POS HTML as `GarvarelBridge` ─────────────
    inner class Bridge {
        @JavascriptInterface fun isNative() = true
        @JavascriptInterface fun hasInnerPrinter() = hasInner

        /** Print HTML → rasterize → built-in printer if in use, else LAN printer. */
        @JavascriptInterface fun print(html: String) {
            if (!ownPage()) return
            // An empty ip means the built-in printer is chosen only when it is enabled and no IP
            // is saved.
            val inner = useInner("")
            val dots = printerDots()
            runOnUiThread {
                HtmlRasterizer.render(this@MainActivity, html, dots) { bmp ->
                    Thread {
                        // An empty error string means success. A null bitmap short-circuits with
                        // an empty-data message and nothing is sent.
                        val err = if (bmp == null) "بيانات فارغة" else if (inner) SunmiInner.printBitmap(this@MainActivity, bmp) else EscPosImagePrinter.printBitmap(bmp, netIp(""), printerPort())
                        // netIp("") is evaluated again here, so the toast shows the saved IP as it
                        // is at the moment the message is built.
                        toastLong(if (err.isEmpty()) "تمت الطباعة ✓" else if (inner) "فشل الطباعة المدمجة: $err" else "فشل الطباعة (${netIp("")}): $err")
                    }.start()
                }
            }
        }

        /** Print HTML to a given printer. */
        @JavascriptInterface fun printTo(html: String, ip: String, port: Int, dots: Int) {
            // Blank ip, port <= 0 and dots <= 0 each fall back to the saved settings. For example,
            // port 0 becomes the saved port, which defaults to 9100.
            if (!ownPage()) return
            // A non-blank ip argument always selects the network path. A blank ip selects the
            // built-in printer only when it is enabled and no IP is saved.
            val inner = useInner(ip)
            val tip = netIp(ip)
            val tport = if (port <= 0) printerPort() else port
            val tdots = if (dots <= 0) printerDots() else dots
            runOnUiThread {
                HtmlRasterizer.render(this@MainActivity, html, tdots) { bmp ->
                    Thread {
                        val err = if (bmp == null) "بيانات فارغة" else if (inner) SunmiInner.printBitmap(this@MainActivity, bmp) else EscPosImagePrinter.printBitmap(bmp, tip, tport)
                        val where = if (inner) "المدمجة" else tip
                        toastLong(if (err.isEmpty()) "طُبع على $where ✓" else "فشل على $where: $err")
                    }.start()
                }
            }
        }

        /** Print RAW ESC/POS bytes (base64) straight to a printer. */
        @JavascriptInterface fun printRaw(b64: String, ip: String, port: Int) {
            if (!ownPage()) return
            val inner = useInner(ip)
            val tip = netIp(ip)
            val tport = if (port <= 0) printerPort() else port
            Thread {
                val err = try {
                    // Invalid base64 throws. The catch below turns any throwable into an
                    // "ExceptionName: message" error, which the toast then shows.
                    val data = android.util.Base64.decode(b64, android.util.Base64.DEFAULT)
                    if (data == null || data.isEmpty()) "بيانات فارغة"
                    else if (inner) SunmiInner.sendRaw(this@MainActivity, data)
                    else EscPosImagePrinter.printRawBytes(data, tip, tport)
                } catch (t: Throwable) { (t.javaClass.simpleName + ": " + (t.message ?: "?")) }
                val where = if (inner) "المدمجة" else tip
                toastLong(if (err.isEmpty()) "طُبع على $where ✓" else "فشل على $where: $err")
            }.start()
        }

        /** Printer config as JSON. */
        @JavascriptInterface fun getPrinter(): String {
            // Reports the effective values, with defaults filled in. A fresh install without a
            // built-in printer yields ip "", port 9100, dots 576 and inner false.
            return "{\"ip\":\"${printerIp()}\",\"port\":${printerPort()},\"dots\":${printerDots()},\"inner\":${innerOn()},\"has_inner\":$hasInner}"
        }

        /** Save printer settings pushed from the page. */
        @JavascriptInterface fun setPrinter(ip: String, port: Int, dots: Int) {
            if (!ownPage()) return
            // Port <= 0 is stored as 9100, and dots <= 0 keeps the current width. The inner flag
            // is derived from ip: a blank ip on hardware with a built-in printer turns it on, and
            // any non-blank ip turns it off.
            prefs().edit().putString("ip", ip.trim()).putInt("port", if (port <= 0) 9100 else port)
                .putInt("dots", if (dots <= 0) printerDots() else dots)
                .putBoolean("inner", ip.trim().isEmpty() && hasInner).apply()
        }

        /** One-tap test print. */
        @JavascriptInterface fun testPrint() {
            if (!ownPage()) return
            val inner = useInner("")
            Thread {
                // Uses only saved settings. The network test receives the saved width so the
                // printer can size its output.
                val err = if (inner) SunmiInner.printTest(this@MainActivity) else EscPosImagePrinter.printTest(netIp(""), printerPort(), printerDots())
                val where = if (inner) "المدمجة" else "${netIp("")}:${printerPort()}"
                toastLong(if (err.isEmpty()) "طباعة تجريبية أُرسلت ✓ ($where)" else "فشل ($where): $err")
            }.start()
        }
    }

    /**
     * A blank argument resolves to the saved IP, or to a fixed fallback when none is saved. A
     * non-blank argument is trimmed and used directly.
     */
    private fun netIp(ip: String): String = if (ip.isBlank()) printerIp().ifBlank { "192.168.1.2" } else ip.trim()

    private fun toast(msg: String) = runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }

    /**
     * Posting to the UI thread lets the background print threads call this directly.
     */
    private fun toastLong(msg: String) = runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }

    // ── Hidden printer settings (reached via the hot corner) ────────────────
    private fun showPrinterDialog() {
        // Converts 16 dp to pixels for the padding. At a density of 2.0 this gives 32 px.
        val dp = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp, dp, dp, 0) }

        val innerCb = android.widget.CheckBox(this).apply {
            text = if (hasInner) "الطابعة المدمجة في الجهاز" else "الطابعة المدمجة (غير متوفّرة هنا)"
            // The checkbox is disabled without a built-in printer, and the save step ignores it in
            // that case as well.
            isChecked = innerOn(); isEnabled = hasInner
        }
        val ipEt = EditText(this).apply { hint = "IP الطابعة (اتركه فارغاً للمدمجة)"; setText(printerIp()); inputType = android.text.InputType.TYPE_CLASS_TEXT }
        val portEt = EditText(this).apply { hint = "المنفذ (9100)"; setText(printerPort().toString()); inputType = android.text.InputType.TYPE_CLASS_NUMBER }
        val dotsEt = EditText(this).apply { hint = "العرض بالنقاط (576=80مم · 384=58مم)"; setText(printerDots().toString()); inputType = android.text.InputType.TYPE_CLASS_NUMBER }
        layout.addView(innerCb); layout.addView(ipEt); layout.addView(portEt); layout.addView(dotsEt)

        AlertDialog.Builder(this)
            .setTitle("إعداد الطابعة (احتياطي)")
            .setView(layout)
            .setPositiveButton("حفظ") { _, _ ->
                prefs().edit()
                    .putString("ip", ipEt.text.toString().trim())
                    .putInt("port", portEt.text.toString().trim().toIntOrNull() ?: 9100)
                    .putInt("dots", dotsEt.text.toString().trim().toIntOrNull() ?: 576)
                    .putBoolean("inner", innerCb.isChecked && hasInner)
                    .apply()
                toast("حُفظ")
            }
            .setNeutralButton("طباعة تجريبية") { _, _ ->
                val ip = ipEt.text.toString().trim()
                // The test uses the unsaved field values, so settings can be tried before Save. A
                // non-empty IP field forces the network printer.
                val inner = innerCb.isChecked && hasInner && ip.isEmpty()
                val tip = netIp(ip)
                val tport = portEt.text.toString().trim().toIntOrNull() ?: 9100
                // A blank or non-numeric width falls back to the current saved width rather than
                // 576.
                val tdots = dotsEt.text.toString().trim().toIntOrNull() ?: printerDots()
                Thread {
                    val err = if (inner) SunmiInner.printTest(this) else EscPosImagePrinter.printTest(tip, tport, tdots)
                    toastLong(if (err.isEmpty()) "أُرسلت صفحة تجريبية ✓" else "فشل: $err")
                }.start()
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }
}
