// Stand-in for the remote template catalogue on sample-host.example that TemplateSync and
// TemplateEvents call (constants admin.sample-host.example/templates/config, /templates/event and
// sample-host.example/t/v1/index.json). It listens on 127.0.0.1 on an ephemeral port and serves the
// admin config it holds, a schema-1 index.json built from the template ZIPs it holds (one blob per
// file, addressed by sha256), the blobs themselves, and records the event batches posted to it.
// The app reaches it through TemplateSync's URL settings (prefs "templates_remote":
// dbg_config_url, dbg_index_url, dbg_events_url).
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipInputStream

class TemplateCatalogStandIn : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Template id → (path → bytes), in the order they were added. */
    private val templates = LinkedHashMap<String, Map<String, ByteArray>>()

    /** The admin config served at /templates/config. */
    @Volatile var config: String = """{"schema":1,"version":1}"""

    /** Status answered to event posts. */
    @Volatile var eventStatus: Int = 200

    /** Bodies of the event batches received, in arrival order. */
    val eventBatches = CopyOnWriteArrayList<String>()

    /** "METHOD path" of every request, in arrival order. */
    val requests = CopyOnWriteArrayList<String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val configUrl: String get() = "$baseUrl/templates/config"
    val indexUrl: String get() = "$baseUrl/t/v1/index.json"
    val eventsUrl: String get() = "$baseUrl/templates/event"

    init {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    /** Holds the template [id] given as a ZIP whose entries are its files (index.html, template.json, ...). */
    @Synchronized
    fun putTemplateZip(id: String, zip: ByteArray) {
        val files = LinkedHashMap<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(zip)).use { z ->
            while (true) {
                val e = z.nextEntry ?: break
                if (!e.isDirectory) files[e.name] = z.readBytes()
            }
        }
        templates[id] = files
    }

    @Synchronized
    fun removeTemplate(id: String) {
        templates.remove(id)
    }

    /** The schema-1 manifest of every held template. */
    @Synchronized
    fun manifest(): String {
        val list = JsonArray()
        for ((id, files) in templates) {
            val shas = files.mapValues { sha256(it.value) }
            val meta = files["template.json"]?.let { runCatching { JsonParser.parseString(String(it)).asJsonObject }.getOrNull() }
            list.add(JsonObject().apply {
                addProperty("id", id)
                addProperty("title", meta?.get("title")?.asString ?: id)
                addProperty("category", meta?.get("category")?.asString ?: "tools")
                addProperty("hash", sha256(shas.entries.sortedBy { it.key }.joinToString("") { "${it.key}\t${it.value}\n" }.toByteArray()))
                add("files", JsonArray().also { arr ->
                    files.forEach { (path, bytes) ->
                        arr.add(JsonObject().apply {
                            addProperty("path", path); addProperty("size", bytes.size); addProperty("sha256", shas[path])
                        })
                    }
                })
                add("shared", JsonArray())
            })
        }
        return JsonObject().apply {
            addProperty("schema", 1)
            addProperty("base", "$baseUrl/t/v1/")
            add("templates", list)
        }.toString()
    }

    @Synchronized
    private fun blob(sha: String): ByteArray? =
        templates.values.asSequence().flatMap { it.values.asSequence() }.firstOrNull { sha256(it) == sha }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests += "${ex.requestMethod} $path"
        when {
            ex.requestMethod == "GET" && path == "/templates/config" -> send(ex, 200, config.toByteArray(), "application/json")
            ex.requestMethod == "GET" && path == "/t/v1/index.json" -> send(ex, 200, manifest().toByteArray(), "application/json")
            ex.requestMethod == "GET" && path.startsWith("/t/v1/blobs/") ->
                blob(path.removePrefix("/t/v1/blobs/"))?.let { send(ex, 200, it, "application/octet-stream") }
                    ?: send(ex, 404, ByteArray(0), "text/plain")
            ex.requestMethod == "POST" && path == "/templates/event" -> {
                val body = String(ex.requestBody.readBytes())
                if (eventStatus in 200..299) eventBatches += body
                send(ex, eventStatus, """{"ok":${eventStatus in 200..299}}""".toByteArray(), "application/json")
            }
            else -> send(ex, 404, ByteArray(0), "text/plain")
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)

    companion object {
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
