// Stand-in for the remote generated-music API that tallarel.TallarelApi calls (GetPlayMusic,
// RequestTrack, TrackStatus and the file download), which cannot be had here. A small HTTP server
// on 127.0.0.1: it serves the category tree it holds, takes track requests for a channel, finishes
// each task on the next status query, and serves the audio of a finished task as a WAV file it
// makes from the requested duration. Requests with another key than its own get error 106.
package tallarel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class LocalMusicServer(
    private val apiKey: String,
    private val catalogue: List<Category> = DEFAULT_CATALOGUE
) {
    class Category(val id: Int, val name: String, val groups: List<Group>)
    class Group(val id: Int, val name: String, val channels: List<Pair<Int, String>>)

    private class Task(val id: String, val playlist: String, val durationSec: Int, var done: Boolean)

    private val tasks = mutableListOf<Task>()
    private val taskCounter = AtomicInteger()
    private var server: HttpServer? = null

    val port: Int get() = server?.address?.port ?: -1
    val baseUrl: String get() = "http://127.0.0.1:$port/v2/"

    @Synchronized
    fun start(port: Int = 0): LocalMusicServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/v2/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.removePrefix("/v2/")
            if (exchange.requestMethod == "GET" && path.startsWith("files/")) {
                val task = synchronized(tasks) {
                    tasks.firstOrNull { it.done && "files/${it.id}.wav" == path }
                }
                if (task == null) reply(exchange, 404, "text/plain", "no such file".toByteArray())
                else reply(exchange, 200, "audio/wav", wav(task.durationSec))
                return
            }
            val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
            val params = request.optJSONObject("params") ?: JSONObject()
            val body = if (params.optString("pat") != apiKey) {
                error(106, "Wrong key")
            } else when (path) {
                "GetPlayMusic" -> data(JSONObject().put("categories", categoriesJson()))
                "RequestTrack" -> requestTrack(params)
                "TrackStatus" -> data(JSONObject().put("tasks", statusJson()))
                else -> null
            }
            if (body == null) reply(exchange, 404, "text/plain", "unknown method".toByteArray())
            else reply(exchange, 200, "application/json", body.toString().toByteArray())
        } catch (e: Exception) {
            reply(exchange, 400, "text/plain", (e.message ?: "bad request").toByteArray())
        }
    }

    private fun requestTrack(params: JSONObject): JSONObject {
        val playlist = params.optString("playlist")
        val channelId = playlist.substringAfterLast('.').toIntOrNull()
        val known = catalogue.any { c -> c.groups.any { g -> g.channels.any { it.first == channelId } } }
        if (!known) return error(400, "Unknown playlist $playlist")
        val task = Task(
            id = "task-${taskCounter.incrementAndGet()}",
            playlist = playlist,
            durationSec = params.optString("duration").toIntOrNull() ?: 30,
            done = false
        )
        synchronized(tasks) { tasks += task }
        return data(JSONObject().put("tasks", JSONArray().put(taskJson(task))))
    }

    /** A status query reports every task of this key; unfinished tasks finish with it. */
    private fun statusJson(): JSONArray = synchronized(tasks) {
        val array = JSONArray()
        tasks.forEach { task ->
            array.put(taskJson(task))
            task.done = true
        }
        array
    }

    private fun taskJson(task: Task) = JSONObject()
        .put("task_id", task.id)
        .put("task_status_code", if (task.done) 2 else 1)
        .put("task_status_text", if (task.done) "done" else "processing")
        .put("download_link", if (task.done) "${baseUrl}files/${task.id}.wav" else "")

    private fun categoriesJson(): JSONArray {
        val array = JSONArray()
        catalogue.forEach { category ->
            val groups = JSONArray()
            category.groups.forEach { group ->
                val channels = JSONArray()
                group.channels.forEach { (id, name) ->
                    channels.put(JSONObject().put("channel_id", id).put("name", name))
                }
                groups.put(JSONObject().put("group_id", group.id).put("name", group.name).put("channels", channels))
            }
            array.put(
                JSONObject().put("category_id", category.id).put("name", category.name)
                    .put("playlist", category.id.toString()).put("groups", groups)
            )
        }
        return array
    }

    private fun data(value: JSONObject) = JSONObject().put("data", value)

    private fun error(code: Int, text: String) =
        JSONObject().put("error", JSONObject().put("code", code).put("text", text))

    private fun reply(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** A 440 Hz tone, 8 kHz mono 16-bit PCM, of the given length. */
    private fun wav(durationSec: Int): ByteArray {
        val sampleRate = 8000
        val samples = sampleRate * durationSec
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(samples * 2)
        val out = ByteArrayOutputStream(44 + samples * 2)
        out.write(header.array())
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until samples) {
            pcm.putShort((sin(2 * PI * 440 * i / sampleRate) * 8000).toInt().toShort())
        }
        out.write(pcm.array())
        return out.toByteArray()
    }

    companion object {
        val DEFAULT_CATALOGUE = listOf(
            Category(1, "Moods", listOf(
                Group(11, "Calm", listOf(111 to "Ambient", 112 to "Piano")),
                Group(12, "Energetic", listOf(121 to "Dance"))
            )),
            Category(2, "Activities", listOf(
                Group(21, "Workout", listOf(211 to "Running"))
            ))
        )
    }
}
