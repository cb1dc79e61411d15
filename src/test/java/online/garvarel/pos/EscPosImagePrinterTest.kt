/*
 * Checks that EscPosImagePrinter.printBitmap sends a bitmap as one LAN job. The job is framed by
 * init and feed-and-cut bytes, and the image is cut into raster bands of at most 128 rows, one bit
 * per pixel, set only for dark opaque pixels.
 */
package online.garvarel.pos

import android.graphics.Bitmap
import android.graphics.Color
import online.garvarel.pos.standin.LanPrinterStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EscPosImagePrinterTest {

    @Test
    fun bitmapGoesOutInBandsOf128RowsWithOnlyDarkPixelsSet() {
        val bmp = Bitmap.createBitmap(16, 300, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        bmp.setPixel(0, 0, Color.BLACK)
        bmp.setPixel(1, 0, Color.TRANSPARENT)          // transparent counts as white
        bmp.setPixel(9, 0, Color.rgb(200, 200, 200))   // light grey stays white
        bmp.setPixel(10, 0, Color.rgb(100, 100, 100))  // dark grey prints
        bmp.setPixel(15, 299, Color.BLACK)
        // Each 16-pixel row takes two bytes, high bit first: pixel 0 gives 0x80 in byte 0, pixel
        // 10 gives 0x20 in byte 1, and pixel 15 of row 299 gives 0x01 in byte 299*2+1 = 599.
        val rows = ByteArray(2 * 300)
        rows[0] = 0x80.toByte()
        rows[1] = 0x20
        rows[599] = 0x01
        fun band(height: Int, from: Int) =
            byteArrayOf(0x1D, 0x76, 0x30, 0x00, 2, 0, height.toByte(), 0) + rows.copyOfRange(from, from + 2 * height)
        // The 300 rows split as 128+128+44, and each band starts at its first row times 2 bytes:
        // 0, 256, 512.
        val expected = byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 0x01) +
            band(128, 0) + band(128, 256) + band(44, 512) +
            byteArrayOf(0x1B, 0x64, 0x03, 0x1D, 0x56, 0x01)

        LanPrinterStandIn().use { printer ->
            assertEquals("", EscPosImagePrinter.printBitmap(bmp, "127.0.0.1", printer.port))
            assertArrayEquals(expected, printer.nextJob())
        }
    }
}
