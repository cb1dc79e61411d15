/*
 * Stand-in for a LAN ESC/POS network printer: a TCP listener on 127.0.0.1 that accepts one
 * connection after another and keeps the bytes of each, in order, for the caller to read.
 * It only listens and records; it answers nothing.
 */
package online.garvarel.pos.standin

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Listens on [port] of 127.0.0.1; 0 takes any free port. */
class LanPrinterStandIn(port: Int = 0) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val jobs = LinkedBlockingQueue<ByteArray>()

    val port: Int get() = server.localPort

    init {
        Thread {
            while (true) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                socket.use { jobs.add(it.getInputStream().readBytes()) }
            }
        }.apply { isDaemon = true }.start()
    }

    /** The bytes of the next connection once it has closed, or null when none comes in time. */
    fun nextJob(timeoutMs: Long = 20_000): ByteArray? = jobs.poll(timeoutMs, TimeUnit.MILLISECONDS)

    override fun close() = server.close()
}
