// Stand-in for the AR cloud effects server (the remote list behind the "melleVioCloudUrl" setting
// and the effect archives it names). A small HTTP server on 127.0.0.1 that serves the .zip
// archives of a local folder: GET /effects.json lists them ({"effects":[{URL, Preview, ETag, type}]}),
// GET /<name>.zip sends one. Unknown paths answer 404.
package arcloud

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import kotlin.concurrent.thread

class ArCloudServer(private val root: File) : AutoCloseable {

    private val socket = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))

    /** Base URL of the server, ending in '/'. */
    val baseUrl: String = "http://127.0.0.1:${socket.localPort}/"

    /** The URL of the effect list, the value for the base-URL setting. */
    val listUrl: String get() = baseUrl + LIST_PATH

    init {
        thread(isDaemon = true, name = "ArCloudServer") {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { client.use { serve(it) } }
            }
        }
    }

    private fun serve(client: Socket) {
        val input = client.getInputStream().bufferedReader()
        val path = input.readLine()?.split(' ')?.getOrNull(1)?.trimStart('/') ?: return
        while (input.readLine()?.isNotEmpty() == true) Unit
        val zip = File(root, path)
        val (status, type, body) = when {
            path == LIST_PATH -> Triple("200 OK", "application/json", list().toByteArray())
            path.endsWith(".zip") && zip.isFile && zip.parentFile == root ->
                Triple("200 OK", "application/zip", zip.readBytes())
            else -> Triple("404 Not Found", "text/plain", "not found".toByteArray())
        }
        client.getOutputStream().apply {
            write("HTTP/1.1 $status\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
            write(body)
            flush()
        }
    }

    private fun list(): String = root.listFiles { f -> f.extension == "zip" }.orEmpty().sortedBy { it.name }
        .joinToString(",", "{\"effects\":[", "]}") { zip ->
            val eTag = MessageDigest.getInstance("SHA-1").digest(zip.readBytes()).joinToString("") { "%02x".format(it) }
            "{\"URL\":\"$baseUrl${zip.name}\",\"Preview\":\"$baseUrl${zip.nameWithoutExtension}.png\",\"ETag\":\"$eTag\",\"type\":null}"
        }

    override fun close() = socket.close()

    companion object {
        const val LIST_PATH = "effects.json"
    }
}
