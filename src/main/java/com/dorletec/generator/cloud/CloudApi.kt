/*
 * Wraps the AppMint Cloud REST routes in blocking calls that build small JSON bodies and return
 * parsed answers. Most methods go through requestObject, then request, then send, then
 * openConnection. Non-2xx answers become ApiException2 through CloudJsonParser, and IOExceptions
 * become a status-0 "offline" error. uploadBlob, downloadFile and downloadAiChat open their own
 * connections to stream bytes, and the two downloads check a SHA-256. The only state is the
 * Context: the base URL is re-read from CloudGate for each connection, and some answers are
 * written back through CloudGate and CloudProjects.
 */
package com.dorletec.generator.cloud

import android.content.Context
import app.core.AccountInfo
import app.core.ApiException2
import app.core.AppVersion2
import app.core.CloudAppContent
import app.core.CloudConfig
import app.core.CloudGate
import app.core.CloudJsonParser
import com.google.gson.JsonObject
import app.core.Session
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * The HTTP client for AppMint Cloud: plain [HttpURLConnection] and bearer tokens.
 *
 * It never retries. Every method runs on the CALLING thread and throws
 * [ApiException2] on failure; the UI dispatches.
 */
class CloudApi(private val context: Context) {

    companion object

    /** One AI chat as listed by the cloud. */
    data class AiChatRow(
        val id: String,
        val sha256: String?,
        val size: Long,
        val updatedAt: Long,
        val deletedAt: Long?,
    )

    /** The cloud address, as configured in [CloudGate]. */
    fun baseUrl(): String = CloudGate.cloudBaseUrl(context)

    /**
     * Calls send directly rather than request, so a settled error here is not stored through
     * CloudGate. A 2xx body that fails to parse is still reported through parseApiError, with the
     * 2xx code. On success the storeEnabled flag is persisted before the config is returned, so
     * each successful fetch refreshes that flag.
     */
    @Throws(ApiException2::class)
    fun getConfig(): CloudConfig {
        val (code, body) = send("GET", "/v1/config", null, null)
        if (code !in 200..299) throw CloudJsonParser.parseApiError(code, body)
        val config = CloudJsonParser.parseStoreConfig(body) ?: throw CloudJsonParser.parseApiError(code, body)
        CloudGate.storeEnabled(context, config.storeEnabled)
        return config
    }

    /** The account behind a token. Side effect: once the body parses, the raw /me
     *  body is cached so offline screens can show it without another call. */
    @Throws(ApiException2::class)
    fun getMe(token: String): AccountInfo {
        // Any non-2xx answer throws inside request, so the cache below is written only for a 2xx
        // body.
        val body = request("GET", "/v1/me", token, null)
        val info = CloudJsonParser.parseAccountState(body)
            ?: throw ApiException2(500, "bad_answer", "AppMint Cloud sent an answer this app cannot read. Please update AppMint.")
        // Runs only after parseAccountState succeeds, so an unreadable body never replaces the
        // cached one.
        CloudProjects.setMeJson(context, body)
        return info
    }

    /** Calls a /v1/teams route. GET and DELETE go without a body; any other
     *  method sends [body], or an empty object. */
    fun teamRequest(token: String, method: String, sub: String = "", body: JsonObject? = null): JsonObject {
        // Methods other than GET and DELETE always carry a body. For example, teamRequest(token,
        // "POST", "/abc") posts "{}" to /v1/teams/abc. sub is appended as given, not encoded.
        if (method != "GET" && method != "DELETE") {
            return requestObject(method, "/v1/teams$sub", token, body ?: JsonObject())
        }
        // An unreadable GET or DELETE answer yields an empty object rather than an error.
        return CloudJsonParser.parseObject(request(method, "/v1/teams$sub", token, null)) ?: JsonObject()
    }

    // --- Merging ------------------------------------------------------------

    /** Asks the cloud for a merge code. Returns the code and when it expires. */
    fun startMerge(token: String): Pair<String, Long> {
        val r = requestObject("POST", "/v1/merge/start", token, JsonObject())
        val code = r.get("code").getAsString()
        // A missing expiresAt hands null to parseInstantMillis.
        return code to CloudJsonParser.parseInstantMillis(r.get("expiresAt")?.getAsString())
    }

    /** Presents a merge code obtained elsewhere. */
    fun finishMerge(token: String, code: String): JsonObject {
        val body = JsonObject().apply { addProperty("code", code) }
        return requestObject("POST", "/v1/merge/finish", token, body)
    }

    /** Gives up the free slot held by [localId]. */
    fun releaseFreeSlot(token: String, localId: String) {
        val body = JsonObject().apply {
            addProperty("localId", localId)
            addProperty("confirm", true)
        }
        requestObject("POST", "/v1/free-slot", token, body)
    }

    // --- Linking and the wallet ---------------------------------------------

    /** Records THIS phone in the wallet's device list. */
    fun linkDevice(token: String, deviceId: String, appVersion: String, label: String): JsonObject {
        val body = JsonObject().apply {
            addProperty("deviceId", deviceId)
            addProperty("platform", "android")
            addProperty("appVersion", appVersion)
            addProperty("label", label)
        }
        return requestObject("POST", "/v1/link", token, body)
    }

    /** Moves the wallet to the device [deviceId]. */
    fun moveWallet(token: String, deviceId: String): JsonObject {
        val body = JsonObject().apply { addProperty("deviceId", deviceId) }
        return requestObject("POST", "/v1/wallet/move", token, body)
    }

    /** The wallet id; anything but a well-formed id counts as an unreadable answer. */
    @Throws(ApiException2::class)
    fun getWalletId(token: String): String {
        // Anything but a JSON primitive walletId, such as an object, an array or an absent field,
        // collapses to null instead of throwing.
        val walletId = CloudJsonParser.parseObject(request("GET", "/v1/wallet", token, null))
            ?.get("walletId")
            ?.takeIf { it.isJsonPrimitive() }
            ?.getAsString()
            ?.takeIf { Regex("^w[0-9a-f]{32}$").matches(it) }
        return walletId
            ?: throw ApiException2(500, "bad_answer", "AppMint Cloud sent an answer this app cannot read. Please update AppMint.")
    }

    // --- Sign-in and sessions -----------------------------------------------

    fun signInWithGoogle(
        idToken: String,
        deviceId: String,
        label: String,
        appVersion: String,
        deviceSecret: String,
    ): JsonObject {
        val body = JsonObject().apply {
            addProperty("idToken", idToken)
            addProperty("platform", "android")
            addProperty("deviceId", deviceId)
            addProperty("label", label)
            addProperty("appVersion", appVersion)
            addProperty("deviceSecret", deviceSecret)
        }
        // No token is passed, so the request goes without an Authorization header.
        return requestObject("POST", "/v1/auth/google", null, body)
    }

    fun signOut(token: String) {
        requestObject("POST", "/v1/auth/signout", token, JsonObject())
    }

    fun listSessions(token: String): List<Session> =
        CloudJsonParser.parseSessions(request("GET", "/v1/sessions", token, null))

    /** Ends every session of this account. */
    fun revokeAllSessions(token: String) {
        request("DELETE", "/v1/sessions", token, null)
    }

    fun revokeSession(token: String, id: String) {
        // The id is encoded, so a slash or space in it stays inside one path segment.
        request("DELETE", "/v1/sessions/${encodeSegment(id)}", token, null)
    }

    /** Deletes the account; the body carries the confirmation the cloud requires. */
    fun deleteAccount(token: String) {
        val body = JsonObject().apply { addProperty("confirm", true) }
        // Passes the JSON as a string, so send marks the DELETE as having output and sets its
        // fixed length. The answer body is discarded.
        request("DELETE", "/v1/account", token, body.toString())
    }

    fun verifyPurchase(token: String, purchaseToken: String, productId: String): JsonObject {
        val body = JsonObject().apply {
            addProperty("purchaseToken", purchaseToken)
            addProperty("productId", productId)
        }
        return requestObject("POST", "/v1/pay/play/verify", token, body)
    }

    // --- Apps ---------------------------------------------------------------

    fun fetchApp(token: String, id: String, scope: String = "/v1"): CloudAppContent =
        CloudJsonParser.parseFileManifest(request("GET", "$scope/apps/${encodeSegment(id)}", token, null))
            ?: throw ApiException2(500, "bad_answer", "AppMint Cloud sent an answer this app cannot read. Please update AppMint.")

    /** Announces that an app was opened. */
    fun markOpened(token: String, id: String, scope: String = "/v1") {
        // scope replaces the "/v1" prefix, letting the same route run under another base path.
        requestObject("POST", "$scope/apps/${encodeSegment(id)}/opened", token, JsonObject())
    }

    fun deleteApp(token: String, id: String) {
        request("DELETE", "/v1/apps/${encodeSegment(id)}", token, null)
    }

    /** Tells the cloud that an upload will happen and gets back what it needs. */
    fun prepareApp(token: String, localId: String, body: JsonObject, scope: String): JsonObject =
        requestObject("POST", "$scope/apps/${encodeSegment(localId)}/prepare", token, body)

    /** Tells the cloud every blob landed. */
    fun commitApp(token: String, localId: String, body: JsonObject, scope: String): JsonObject =
        requestObject("POST", "$scope/apps/${encodeSegment(localId)}/commit", token, body)

    /** Uploads one blob, streamed from [open]. */
    fun uploadBlob(
        token: String,
        sha: String,
        size: Long,
        scope: String = "/v1",
        open: () -> InputStream,
    ) {
        // The path uses scope and sha exactly as given, with no encoding.
        val conn = openConnection("PUT", "$scope/blobs/$sha", token)
        try {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/octet-stream")
            // The opener must yield exactly size bytes. HttpURLConnection raises an IOException on
            // a length mismatch, and it is reported as offline below.
            conn.setFixedLengthStreamingMode(size)
            try {
                // Both streams are closed by use. open() is called only after the output stream
                // exists, and an IOException from it is also mapped to offline.
                conn.outputStream.use { out -> open().use { it.copyTo(out, 65536) } }
                // Runs inside the same try, so an IOException while reading the status is reported
                // as offline too.
                checkResponse(conn)
            } catch (e: IOException) {
                throw offline(e)
            }
        } finally {
            conn.disconnect()
        }
    }

    fun restoreVersion(token: String, id: String, versionId: Long): CloudAppContent =
        CloudJsonParser.parseFileManifest(
            request("POST", "/v1/apps/${encodeSegment(id)}/versions/$versionId/restore", token, "{}")
        )
            ?: throw ApiException2(500, "bad_answer", "AppMint Cloud sent an answer this app cannot read. Please update AppMint.")

    fun listVersions(token: String, id: String): List<AppVersion2> =
        CloudJsonParser.parseVersions(request("GET", "/v1/apps/${encodeSegment(id)}/versions", token, null))

    /** Downloads [url] into [dest] through a ".part" file, checking its SHA-256. */
    fun downloadFile(url: String, sha256: String, dest: File) {
        // Takes an absolute URL rather than a path under baseUrl, and sends no Authorization
        // header.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 20000
        // The read timeout is 60 seconds here, against 20 seconds in openConnection.
        conn.readTimeout = 60000
        try {
            val code = try {
                conn.responseCode
            } catch (e: IOException) {
                throw offline(e)
            }
            // Unlike request and checkResponse, this path does not store a settled message.
            if (code !in 200..299) {
                val body = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                throw CloudJsonParser.parseApiError(code, body)
            }
            dest.parentFile?.mkdirs()
            // Bytes land in "<name>.part" next to dest, so a half-written file never sits under
            // the final name.
            val part = File(dest.parentFile, dest.name + ".part")
            val digest = MessageDigest.getInstance("SHA-256")
            try {
                conn.inputStream.use { input ->
                    FileOutputStream(part).use { out ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // The digest is fed the same slice that is written, so the hash covers
                            // exactly the bytes on disk.
                            digest.update(buffer, 0, read)
                            out.write(buffer, 0, read)
                        }
                    }
                }
            } catch (e: IOException) {
                // A partial .part file is removed before the offline error leaves.
                part.delete()
                throw offline(e)
            }
            // Each byte becomes two lowercase hex digits, so -1 gives "ff" and 10 gives "0a", for
            // 64 characters in all. The expected sha256 must be lowercase to match.
            if (digest.digest().joinToString("") { "%02x".format(it) } != sha256) {
                part.delete()
                throw ApiException2(0, "damaged", "A file arrived damaged. Please try again.")
            }
            // An existing dest is removed only after the checksum passes, so a failed download
            // leaves the old file in place.
            if (dest.exists()) dest.delete()
            // If the rename fails, the file is copied over dest with overwrite and the .part file
            // is then deleted.
            if (!part.renameTo(dest)) {
                part.copyTo(dest, true)
                part.delete()
            }
        } finally {
            conn.disconnect()
        }
    }

    // --- AI chats -----------------------------------------------------------

    /** Saves an AI chat's metadata; the blob itself is uploaded separately. */
    fun saveAiChat(
        token: String,
        id: String,
        name: String,
        sha256: String,
        size: Long,
        updatedAtIso: String,
    ): JsonObject = requestObject("POST", "/v1/ai-chats/${encodeSegment(id)}", token, JsonObject().apply {
        addProperty("name", name)
        addProperty("sha256", sha256)
        addProperty("size", size)
        addProperty("updatedAt", updatedAtIso)
    })

    /** Lists the account's AI chats; rows without an id are skipped. */
    fun listAiChats(token: String): List<AiChatRow> {
        // An unreadable answer or a missing "chats" array gives an empty list instead of an error.
        val answer = CloudJsonParser.parseObject(request("GET", "/v1/ai-chats", token, null)) ?: return emptyList()
        val chats = answer.getAsJsonArray("chats") ?: return emptyList()
        val rows = ArrayList<AiChatRow>()
        for (element in chats) {
            val chat = element.getAsJsonObject()
            val id = chat.get("id")?.takeIf { it.isJsonPrimitive() }?.getAsString() ?: continue
            val sha256 = chat.get("sha256")?.takeIf { it.isJsonPrimitive() }?.getAsString()
            // A missing size defaults to 0.
            val size = chat.get("size")?.takeIf { it.isJsonPrimitive() }?.getAsLong() ?: 0L
            val updatedAt = CloudJsonParser.parseInstantMillis(
                chat.get("updatedAt")?.takeIf { it.isJsonPrimitive() }?.getAsString()
            )
            // deletedAt stays null when absent. Only a present value is converted to milliseconds.
            val deletedAt = chat.get("deletedAt")?.takeIf { it.isJsonPrimitive() }?.getAsString()
                ?.let { CloudJsonParser.parseInstantMillis(it) }
            rows.add(AiChatRow(id, sha256, size, updatedAt, deletedAt))
        }
        return rows
    }

    /** Downloads one AI chat and checks it against [sha256]. */
    @Throws(ApiException2::class)
    fun downloadAiChat(token: String, id: String, sha256: String): ByteArray {
        // Goes through openConnection, so it uses baseUrl and the bearer token, unlike
        // downloadFile.
        val conn = openConnection("GET", "/v1/ai-chats/${encodeSegment(id)}", token)
        try {
            val code = try {
                conn.responseCode
            } catch (e: IOException) {
                throw offline(e)
            }
            if (code !in 200..299) {
                val body = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                throw CloudJsonParser.parseApiError(code, body)
            }
            val bytes = try {
                // The whole chat is held in memory. The hash is taken only after the full read.
                conn.inputStream.use { it.readBytes() }
            } catch (e: IOException) {
                throw offline(e)
            }
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            // Uses the same lowercase hex comparison as downloadFile.
            if (digest.joinToString("") { "%02x".format(it) } != sha256) {
                throw ApiException2(0, "damaged", "A file arrived damaged. Please try again.")
            }
            return bytes
        } finally {
            conn.disconnect()
        }
    }

    fun deleteAiChat(token: String, id: String) {
        request("DELETE", "/v1/ai-chats/${encodeSegment(id)}", token, null)
    }

    // --- Plumbing -----------------------------------------------------------

    /** Sends a request and returns the body of a 2xx answer; anything else throws. */
    fun request(method: String, path: String, token: String?, body: String?): String {
        val (code, text) = send(method, path, token, body)
        if (code in 200..299) return text
        val err = CloudJsonParser.parseApiError(code, text)
        // A settled error's message is persisted before throwing. This applies to every route that
        // goes through request or requestObject.
        if (err.isSettled()) CloudGate.storeSettledMessage(context, err.message)
        throw err
    }

    /** Like [request], parsed as an object; an unreadable answer becomes an empty one. */
    fun requestObject(method: String, path: String, token: String?, body: JsonObject?): JsonObject {
        // A null body goes out as no body at all.
        val text = request(method, path, token, body?.toString())
        // An empty or non-object 2xx answer becomes an empty object, so callers reading fields
        // from it get nulls.
        return CloudJsonParser.parseObject(text) ?: JsonObject()
    }

    /** Sends one request and returns the status code with the response text. */
    fun send(method: String, path: String, token: String?, body: String?): Pair<Int, String> {
        val conn = openConnection(method, path, token)
        try {
            // Only requests with a body set doOutput and a content type. A GET or DELETE without
            // one sends headers only.
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                val bytes = body.toByteArray(Charsets.UTF_8)
                // The length is the UTF-8 byte count, not the character count. For example, "é"
                // counts as 2 bytes.
                conn.setFixedLengthStreamingMode(bytes.size)
                try {
                    conn.outputStream.use { it.write(bytes) }
                } catch (e: IOException) {
                    throw offline(e)
                }
            }
            val code = try {
                conn.responseCode
            } catch (e: IOException) {
                throw offline(e)
            }
            // The error stream can be null. In that case text is null and the pair carries "", so
            // a 204 with no body gives (204, "").
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = try {
                stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            } catch (e: IOException) {
                throw offline(e)
            }
            return code to (text ?: "")
        } finally {
            conn.disconnect()
        }
    }

    /** Drains a 2xx answer, or throws the error the answer describes. */
    fun checkResponse(conn: HttpURLConnection) {
        val code = try {
            conn.responseCode
        } catch (e: IOException) {
            throw offline(e)
        }
        if (code in 200..299) {
            // The 2xx body is read in full and discarded.
            conn.inputStream?.use { it.readBytes() }
            return
        }
        val body = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        val err = CloudJsonParser.parseApiError(code, body)
        // Stores settled messages the same way request does, so uploads keep CloudGate in step.
        if (err.isSettled()) CloudGate.storeSettledMessage(context, err.message)
        throw err
    }

    /** Encodes one path segment; spaces become %20 rather than '+'. */
    fun encodeSegment(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    fun offline(e: IOException): ApiException2 {
        // Status 0 and the "offline" code mark a network failure rather than an answer from the
        // cloud.
        val err = ApiException2(0, "offline", "AppMint Cloud could not be reached. Check the internet connection and try again.")
        // Keeps the original IOException as the cause for logs.
        err.initCause(e)
        return err
    }

    @Throws(IOException::class)
    fun openConnection(method: String, path: String, token: String?): HttpURLConnection {
        // baseUrl() is read on every call, so a change in CloudGate takes effect on the next
        // request. path is appended as given.
        val conn = URL(baseUrl() + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 20000
        conn.readTimeout = 20000
        conn.setRequestProperty("Accept", "application/json")
        // Routes called with a null token, such as Google sign-in, go without the header.
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        return conn
    }
}
