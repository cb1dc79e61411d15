package online.garvarel.pos

import android.app.AlertDialog
import android.content.ComponentName
import android.graphics.Bitmap
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.util.Base64
import java.net.ServerSocket
import java.time.Duration
import online.garvarel.pos.Shell.awaitToast
import online.garvarel.pos.Shell.bridge
import online.garvarel.pos.Shell.click
import online.garvarel.pos.Shell.launch
import online.garvarel.pos.Shell.openSettings
import online.garvarel.pos.Shell.prefs
import online.garvarel.pos.Shell.web
import online.garvarel.pos.standin.InnerPrinterStandIn
import online.garvarel.pos.standin.LanPrinterStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrintingTest {
    /**
     * JUnit builds a new instance for each test, so each test listens on its own free port.
     */
    private val printer = LanPrinterStandIn()
    private val init = byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 0x01)
    private val feedAndCut = byteArrayOf(0x1B, 0x64, 0x03, 0x1D, 0x56, 0x01)

    /** Every print here goes to the stand-in, never to the code's default printer address. */
    @Before
    fun pointThePrinterSettingAtTheStandIn() {
        prefs().edit().putString("ip", "127.0.0.1").putInt("port", printer.port).commit()
    }

    @After
    fun closePrinter() = printer.close()

    /** Lets HtmlRasterizer's fallback capture run; Robolectric's WebView reports no page load. */
    private fun renderReceipt() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

    /**
     * Checks the framing and the first raster header only; widthBytes is the printer's dots
     * divided by 8.
     */
    private fun assertRasterJob(job: ByteArray, widthBytes: Int) {
        assertArrayEquals(init, job.copyOfRange(0, 5))
        assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0x00, widthBytes.toByte(), 0), job.copyOfRange(5, 11))
        assertArrayEquals(feedAndCut, job.copyOfRange(job.size - 6, job.size))
    }

    @Test
    fun printRasterizesTheReceiptAtTheSavedWidth() {
        bridge(launch()).print("<p>Receipt</p>")
        renderReceipt()
        // No dots are saved, so the default 576 dots gives 576/8 = 72 bytes per row.
        assertRasterJob(printer.nextJob()!!, 72)
        assertEquals("تمت الطباعة ✓", awaitToast())
    }

    @Test
    fun printToSendsTheReceiptToTheGivenPrinterAtItsWidth() {
        bridge(launch()).printTo("<p>Receipt</p>", "127.0.0.1", printer.port, 384)
        renderReceipt()
        // The 384 dots passed in give 384/8 = 48 bytes per row rather than the saved width.
        assertRasterJob(printer.nextJob()!!, 48)
        assertEquals("طُبع على 127.0.0.1 ✓", awaitToast())
    }

    @Test
    fun printRawSendsTheDecodedBytesOnlyForTheAppsOwnPagesAndRefusesEmptyData() {
        val a = launch()
        val bridge = bridge(a)
        val bytes = byteArrayOf(0x1B, 0x40, 0x41, 0x0A, 0x1D, 0x56, 0x01)
        bridge.printRaw(Base64.encodeToString(bytes, Base64.DEFAULT), "127.0.0.1", printer.port)
        assertArrayEquals(bytes, printer.nextJob())
        assertEquals("طُبع على 127.0.0.1 ✓", awaitToast())

        bridge.printRaw("", "127.0.0.1", printer.port)
        assertEquals("فشل على 127.0.0.1: بيانات فارغة", awaitToast())
        // Empty data sends nothing, so a short wait is enough to show that no connection came.
        assertNull(printer.nextJob(500))

        // The WebView goes on to another site: its page gets no printing from the bridge.
        web(a).webViewClient.onPageStarted(web(a), "https://other.example/", null)
        bridge.printRaw(Base64.encodeToString(bytes, Base64.DEFAULT), "127.0.0.1", printer.port)
        assertNull(printer.nextJob(5000))   // a sent job would have come in after the printer's 3 s hold
    }

    @Test
    fun testPrintSendsTheTestPageToTheSavedPrinter() {
        bridge(launch()).testPrint()
        val page = String(printer.nextJob()!!, Charsets.US_ASCII)
        // The test page is ASCII text naming the saved printer's address and port.
        assertTrue(page.contains("DIRECT TEXT PRINT OK\n127.0.0.1  PORT ${printer.port}\n"))
        assertEquals("طباعة تجريبية أُرسلت ✓ (127.0.0.1:${printer.port})", awaitToast())
    }

    @Test
    fun settingsDialogTestPrintGoesToTheTypedPrinter() {
        // The neutral button prints a test page to the ip and port typed into the dialog.
        click(openSettings(launch(), "127.0.0.1", printer.port.toString(), "576"), AlertDialog.BUTTON_NEUTRAL)
        assertTrue(String(printer.nextJob()!!, Charsets.US_ASCII).contains("127.0.0.1  PORT ${printer.port}\n"))
        assertEquals("أُرسلت صفحة تجريبية ✓", awaitToast())
    }

    @Test
    fun aPrinterWithNothingListeningGivesTheErrorInTheToast() {
        // Binding port 0 and closing the socket yields a port with nothing listening, so the
        // connect is refused.
        val deadPort = ServerSocket(0).use { it.localPort }
        bridge(launch()).printRaw(Base64.encodeToString(byteArrayOf(0x41), Base64.DEFAULT), "127.0.0.1", deadPort)
        val toast = awaitToast()
        // The toast carries the exception's simple class name after the printer address.
        assertTrue(toast, toast.startsWith("فشل على 127.0.0.1: ConnectException: "))
    }

    @Test
    fun builtInPrinterServiceTakesThePrintsWhenNoIpIsSaved() {
        val app = RuntimeEnvironment.getApplication()
        val action = "woyou.aidlservice.jiuiv5.IWoyouService"
        val intent = Intent(action).setPackage("woyou.aidlservice.jiuiv5")
        // Runs a call on a worker thread while pumping the main looper, because the service
        // binding is delivered there and SunmiInner refuses calls from the main thread.
        fun offMain(call: () -> String): String {
            var result = ""
            val thread = Thread { result = call() }.apply { start() }
            while (thread.isAlive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            return result
        }
        // With no saved ip, the built-in service is the target.
        prefs().edit().remove("ip").commit()
        // No service answers the binding: the call gives up after its wait.
        assertEquals("خدمة الطابعة المدمجة لم تستجب", offMain { SunmiInner.printTest(app) })

        val service = InnerPrinterStandIn("T2-test")
        val component = ComponentName("woyou.aidlservice.jiuiv5", action)
        shadowOf(app.packageManager).addServiceIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter(action))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service)

        val bridge = bridge(launch())
        assertTrue(bridge.hasInnerPrinter())   // so that nothing below goes to a LAN printer
        // The ip is empty, the port from setup stays, and the width reports 384 dots for the
        // built-in printer.
        assertEquals("""{"ip":"","port":${printer.port},"dots":384,"inner":true,"has_inner":true}""", bridge.getPrinter())

        bridge.testPrint()
        assertEquals("طباعة تجريبية أُرسلت ✓ (المدمجة)", awaitToast())
        assertEquals(listOf("init", "align 1", "text *** GARVAREL ***\n", "text INNER PRINTER OK\n",
            "text 1234567890\n", "wrap 3"), service.calls)

        service.calls.clear()
        // An empty ip and port 0 still route raw data to the built-in printer, wrapped by init and
        // a three-line feed.
        bridge.printRaw(Base64.encodeToString(byteArrayOf(0x41, 0x0A), Base64.DEFAULT), "", 0)
        assertEquals("طُبع على المدمجة ✓", awaitToast())
        assertEquals(listOf("init", "raw [65, 10]", "wrap 3"), service.calls)

        service.calls.clear()
        bridge.print("<p>Receipt</p>")
        renderReceipt()
        assertEquals("تمت الطباعة ✓", awaitToast())
        // calls[1] is the receipt bitmap, 384 dots wide for this printer; its height depends on
        // the render.
        assertTrue(service.calls[1], service.calls[1].startsWith("bitmap 384x"))
        assertEquals("wrap 3", service.calls[2])

        assertEquals("T2-test", offMain { SunmiInner.modal(app) })
        assertEquals("نداء من الخيط الرئيسيّ — ممنوع", SunmiInner.printBitmap(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        assertNull(printer.nextJob(100))
    }
}
