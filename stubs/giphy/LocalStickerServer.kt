// Stand-in for the GIPHY sticker API (the server behind the "stickersApiUrl" setting). A small
// HTTP server on 127.0.0.1 over the sticker files of a local folder: GET <base>trending and
// GET <base>search?q= answer the GIPHY JSON shape ({"data":[{id, title, images}], "pagination"})
// paged by offset/limit, with a file's name (less extension) as its id and title; search keeps
// the files whose title holds q. GET /files/<name> sends one file. Unknown paths answer 404.
package giphy

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import kotlin.concurrent.thread

class LocalStickerServer(private val root: File) : AutoCloseable {

    private val socket = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))

    private val host = "http://127.0.0.1:${socket.localPort}/"

    /** The value for the stickersApiUrl setting, ending in '/'. */
    val apiUrl: String = host + API_PATH

    init {
        thread(isDaemon = true, name = "LocalStickerServer") {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { client.use { serve(it) } }
            }
        }
    }

    private fun serve(client: Socket) {
        val input = client.getInputStream().bufferedReader()
        val target = input.readLine()?.split(' ')?.getOrNull(1)?.trimStart('/') ?: return
        while (input.readLine()?.isNotEmpty() == true) Unit
        val path = target.substringBefore('?')
        val query = target.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val file = File(root, path.removePrefix(FILES_PATH))
        val (status, type, body) = when {
            path == API_PATH + "trending" -> Triple("200 OK", "application/json", page(stickers(), query).toByteArray())
            path == API_PATH + "search" -> {
                val text = query["q"].orEmpty()
                Triple("200 OK", "application/json", page(stickers().filter { it.nameWithoutExtension.contains(text, true) }, query).toByteArray())
            }
            path.startsWith(FILES_PATH) && file.isFile && file.parentFile == root ->
                Triple("200 OK", "image/${file.extension}", file.readBytes())
            else -> Triple("404 Not Found", "text/plain", "not found".toByteArray())
        }
        client.getOutputStream().apply {
            write("HTTP/1.1 $status\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
            write(body)
            flush()
        }
    }

    private fun stickers(): List<File> = root.listFiles { f -> f.isFile }.orEmpty().sortedBy { it.name }

    private fun page(files: List<File>, query: Map<String, String>): String {
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val limit = query["limit"]?.toIntOrNull() ?: 50
        val items = files.drop(offset).take(limit)
        val data = items.joinToString(",") { f ->
            val url = "$host$FILES_PATH${f.name}"
            "{\"id\":\"${f.nameWithoutExtension}\",\"title\":\"${f.nameWithoutExtension}\"," +
                "\"images\":{\"fixed_height_small\":{\"url\":\"$url\"},\"original\":{\"url\":\"$url\"}}}"
        }
        return "{\"data\":[$data],\"pagination\":{\"offset\":$offset,\"total_count\":${files.size},\"count\":${items.size}}}"
    }

    override fun close() = socket.close()

    private companion object {
        const val API_PATH = "v1/stickers/"
        const val FILES_PATH = "files/"
    }
}
