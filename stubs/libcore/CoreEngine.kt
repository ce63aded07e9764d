// A stand-in for the native proxy core; it forwards no traffic.
package libcore

import java.net.InetSocketAddress
import java.net.Socket

/** The proxy core: started with one server's settings, it measures the delay to that server. */
object CoreEngine {
    @Volatile private var server = ""
    @Volatile private var port = 0
    /** The settings the core was started with. */
    @Volatile var settingsJson = ""
        private set

    /** Starts the core for [server]:[port]; false when the address can't be used. */
    @Synchronized
    fun start(server: String, port: Int, settingsJson: String): Boolean {
        if (server.isBlank() || port !in 1..65535) return false
        this.server = server
        this.port = port
        this.settingsJson = settingsJson
        return true
    }

    @Synchronized
    fun stop() {
        server = ""
        port = 0
        settingsJson = ""
    }

    fun isRunning(): Boolean = server.isNotEmpty()

    /** Milliseconds (rounded up, at least 1) of a TCP connect to [server]:[port] (by default the started server), -1 on failure. */
    fun measureDelay(server: String = this.server, port: Int = this.port): Long = if (server.isBlank()) -1L else try {
        Socket().use {
            val start = System.nanoTime()
            it.connect(InetSocketAddress(server, port), 3000)
            maxOf(1L, (System.nanoTime() - start + 999_999) / 1_000_000)
        }
    } catch (e: Exception) {
        -1L
    }
}
