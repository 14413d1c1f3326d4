/*
 * Stand-in base: a tiny HTTP server on 127.0.0.1 (ephemeral port, com.sun.net.httpserver) that the
 * host/GitHub/app-control/crash-report stand-ins build on. Tests start and stop it themselves.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder

abstract class StandInServer : AutoCloseable {

    class Reply(val code: Int, val body: String, val type: String = "application/json",
                val bytes: ByteArray = body.toByteArray(Charsets.UTF_8))

    class Call(val method: String, val path: String, val query: Map<String, String>, val body: ByteArray, val headers: Map<String, String>) {
        val text: String get() = String(body, Charsets.UTF_8)
        val json: JSONObject get() = JSONObject(text.ifBlank { "{}" })
        /** application/x-www-form-urlencoded body as a map. */
        val form: Map<String, String> get() = parseQuery(text)
    }

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Every request received, in order (method and path). */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): StandInServer {
        server.createContext("/") { ex -> serve(ex) }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    protected abstract fun handle(call: Call): Reply

    protected fun json(code: Int, obj: JSONObject) = Reply(code, obj.toString())
    protected fun ok(obj: JSONObject) = json(200, obj)
    protected fun error(code: Int, error: String, detail: String? = null) =
        json(code, JSONObject().put("error", error).apply { if (detail != null) put("detail", detail) })

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes()
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
            val call = Call(ex.requestMethod, ex.requestURI.path, parseQuery(ex.requestURI.rawQuery), body, headers)
            log += "${call.method} ${call.path}"
            synchronized(this) { handle(call) }
        } catch (e: Exception) {
            Reply(500, JSONObject().put("error", "stand_in_failure").put("detail", e.toString()).toString())
        }
        val bytes = reply.bytes
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    companion object {
        fun parseQuery(q: String?): Map<String, String> =
            (q ?: "").split('&').filter { it.isNotBlank() }.associate {
                val k = it.substringBefore('=')
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
    }
}
