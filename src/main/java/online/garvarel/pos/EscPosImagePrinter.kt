package online.garvarel.pos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Direct ESC/POS network printing over a raw TCP socket.
 *
 * Nothing is ever read back from the printer: data is written, the socket
 * is kept open for a short while and then closed.
 *
 * Networking: a plain connect is tried first; if it fails, the socket is
 * opened through the Wi-Fi network, and as a last resort a plain connect
 * is attempted again.
 */
object EscPosImagePrinter {

    /** Application context, used to look up the Wi-Fi network. */
    @Volatile
    var appContext: Context? = null

    /**
     * The first device network with Wi-Fi transport, or null.
     */
    private fun wifiNetwork(): Network? {
        val ctx = appContext ?: return null
        return try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
            cm.allNetworks.firstOrNull { nw ->
                cm.getNetworkCapabilities(nw)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Open a TCP socket to ip:port with the given connect timeout and
     * return it connected.
     *
     * 1) Plain connect.
     * 2) On failure, a socket created by the Wi-Fi network's socket factory,
     *    connected with the same timeout.
     * 3) Otherwise a plain connect again (its exception propagates).
     */
    private fun openSocket(ip: String, port: Int, timeoutMs: Int): Socket {
        val addr = InetSocketAddress(ip, port)
        try {
            return Socket().apply { connect(addr, timeoutMs) }
        } catch (e: Throwable) {
            // Connect over Wi-Fi
            wifiNetwork()?.let { net ->
                try {
                    val s = net.socketFactory.createSocket()
                    s.connect(addr, timeoutMs)
                    return s
                } catch (e2: Throwable) { }
            }
            // Fallback: plain connect (with timeout)
            return Socket().apply { connect(addr, timeoutMs) }
        }
    }

    private fun err(e: Throwable): String =
        "${e.javaClass.simpleName}: ${e.message ?: "?"}"

    /**
     * Transmits the raw bytes as is and closes.
     *
     * The socket is kept open 3 s after sending so the printer can receive
     * the job, then closed. No reply is read.
     * Returns "" on success, otherwise an error description.
     */
    fun printRawBytes(bytes: ByteArray, ip: String, port: Int): String {
        return try {
            openSocket(ip, port, 6000).use { socket ->
                val out = socket.getOutputStream()
                out.write(bytes)
                out.flush()
                Thread.sleep(3000)   // give the printer time, then close without reading
            }
            ""
        } catch (e: Throwable) {
            err(e)
        }
    }

    /**
     * Rasterizes the Bitmap and sends it as GS v 0 commands.
     *
     * The image is split into bands, each sent as a separate GS v 0
     * command in one stream.
     * Returns "" on success, otherwise an error description.
     */
    fun printBitmap(src: Bitmap, ip: String, port: Int): String {
        return try {
            openSocket(ip, port, 6000).use { socket ->
                val out = socket.getOutputStream()
                out.write(byteArrayOf(0x1B, 0x40))         // ESC @: initialize
                out.write(byteArrayOf(0x1B, 0x61, 0x01))   // ESC a 1: centre
                writeRaster(out, src)
                out.write(byteArrayOf(0x1B, 0x64, 0x03))   // ESC d 3: feed three lines
                out.write(byteArrayOf(0x1D, 0x56, 0x01))   // GS V 1: cut
                out.flush()
                Thread.sleep(150)
            }
            ""
        } catch (e: Throwable) {
            err(e)
        }
    }

    /** Sends a raster image in bands (GS v 0 per band). */
    private fun writeRaster(out: OutputStream, src: Bitmap) {
        val width = src.width
        val height = src.height
        val bytesPerRow = (width + 7) / 8
        val xL = bytesPerRow and 0xFF
        val xH = (bytesPerRow shr 8) and 0xFF
        // Band height in dots
        val band = 128

        // Luminance below this prints as a black dot
        val threshold = 160

        val px = IntArray(width)
        var y = 0
        while (y < height) {
            val h = minOf(band, height - y)
            val yL = h and 0xFF
            val yH = (h shr 8) and 0xFF
            out.write(
                byteArrayOf(
                    0x1D, 0x76, 0x30, 0x00,
                    xL.toByte(), xH.toByte(), yL.toByte(), yH.toByte()
                )
            )
            val buf = ByteArray(bytesPerRow * h)
            var idx = 0
            for (ry in 0 until h) {
                src.getPixels(px, 0, width, 0, y + ry, width, 1)
                for (bx in 0 until bytesPerRow) {
                    var b = 0
                    for (bit in 0 until 8) {
                        val x = bx * 8 + bit
                        if (x < width) {
                            val c = px[x]
                            val lum = if (Color.alpha(c) < 128) {
                                255     // transparent = white
                            } else {
                                (0.299 * Color.red(c) + 0.587 * Color.green(c) +
                                    0.114 * Color.blue(c)).toInt()
                            }
                            if (lum < threshold) b = b or (0x80 shr bit)
                        }
                    }
                    buf[idx++] = b.toByte()
                }
            }
            out.write(buf)
            y += h
        }
    }

    /**
     * Test print: a few lines of plain ASCII text, including the target
     * address and port.
     * Returns "" on success, otherwise an error description.
     */
    fun printTest(ip: String, port: Int, dots: Int): String {
        return try {
            openSocket(ip, port, 6000).use { socket ->
                val out = socket.getOutputStream()
                out.write(byteArrayOf(0x1B, 0x40))         // ESC @: initialize
                out.write(byteArrayOf(0x1B, 0x61, 0x01))   // ESC a 1: centre
                out.write("*** POSAPP v26 ***\n".toByteArray(Charsets.US_ASCII))
                out.write("DIRECT TEXT PRINT OK\n".toByteArray(Charsets.US_ASCII))
                out.write("$ip  PORT $port\n".toByteArray(Charsets.US_ASCII))
                out.write("1234567890\n".toByteArray(Charsets.US_ASCII))
                out.write(byteArrayOf(0x1B, 0x64, 0x03))   // ESC d 3: feed three lines
                out.write(byteArrayOf(0x1D, 0x56, 0x01))   // GS V 1: cut
                out.flush()
                Thread.sleep(150)
            }
            ""
        } catch (e: Throwable) {
            err(e)
        }
    }
}
