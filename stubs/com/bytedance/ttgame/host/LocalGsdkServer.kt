// Stand-in for the GSDK server and the file host, not the real ones: a small HTTP server on this machine's loopback
// address, on a free port. It answers the settings request and serves the files of a folder, honouring Range.
package com.bytedance.ttgame.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class LocalGsdkServer(private val folder: File) : Closeable {
    /** The settings reply: its HTTP status, its message, whether it has a data section, and the `gsdk_download_config` JSON it carries. */
    @Volatile var settingsStatus = 200
    @Volatile var settingsMessage = "success"
    @Volatile var settingsData = true
    @Volatile var downloadConfig = "{}"

    /** Each request as "path?query Range", in order. */
    val requests = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it, "gsdk-server").apply { isDaemon = true } }
        server.createContext("/service/settings/v3/") { exchange -> handle(exchange) { settings(it) } }
        server.createContext("/") { exchange -> handle(exchange) { file(it) } }
        server.start()
    }

    fun url(fileName: String) = "$url/$fileName"

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange, reply: (HttpExchange) -> Unit) {
        requests.add("${exchange.requestURI} ${exchange.requestHeaders.getFirst("Range") ?: ""}".trim())
        try {
            reply(exchange)
        } catch (e: IOException) {
            // the client went away
        } finally {
            exchange.close()
        }
    }

    private fun settings(exchange: HttpExchange) {
        val data = if (settingsData) ""","data":{"settings":{"gsdk_download_config":$downloadConfig},"vid_info":{}}""" else ""
        val body = """{"message":"$settingsMessage"$data}"""
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(settingsStatus, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun file(exchange: HttpExchange) {
        val file = File(folder, URLDecoder.decode(exchange.requestURI.rawPath.removePrefix("/"), "UTF-8"))
        if (!file.isFile || !file.canonicalPath.startsWith(folder.canonicalPath)) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val length = file.length()
        val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
        val start = range?.groupValues?.get(1)?.toLong() ?: 0L
        val end = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(length - 1) ?: (length - 1)
        if (range != null && start >= length) {
            exchange.responseHeaders.add("Content-Range", "bytes */$length")
            exchange.sendResponseHeaders(416, -1)
            return
        }
        if (range != null) {
            exchange.responseHeaders.add("Content-Range", "bytes $start-$end/$length")
        }
        val count = end - start + 1
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        exchange.sendResponseHeaders(if (range != null) 206 else 200, if (count > 0) count else -1)
        RandomAccessFile(file, "r").use { input ->
            input.seek(start)
            val buffer = ByteArray(8192)
            var left = count
            while (left > 0) {
                val n = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (n < 0) break
                exchange.responseBody.write(buffer, 0, n)
                left -= n
            }
        }
    }
}
