package com.galvitor.chat

import com.galvitor.chat.stubs.RelayServer
import java.net.ServerSocket

/** The relay stand-in, started in-process on a free port of this machine. */
class RelayHarness : AutoCloseable {
    val port = ServerSocket(0).use { it.localPort }
    val url = "ws://127.0.0.1:$port"
    private val server = RelayServer(port).apply { start() }

    init {
        // the server binds on its own thread
        val end = System.currentTimeMillis() + 5_000
        while (runCatching { java.net.Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < end) { "relay did not start" }
            Thread.sleep(20)
        }
    }

    override fun close() = server.stop(1000)
}
