/*
 * Reads an image from a content Uri, sends it Base64-encoded in a JSON body, and returns the URL
 * the server reports. Read, size and missing-URL failures raise PushException.
 */
package app.core

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.google.gson.JsonObject

suspend fun AppMintPushClient.uploadImage(ctx: Context, uri: Uri): String {
    val bytes =
            ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw AppMintPushClient.PushException("Could not read that image")
    // The limit is 2 * 1024 * 1024 = 2,097,152 bytes, and the check runs only after the whole
    // stream is in memory.
    if (bytes.size > 2 * 1024 * 1024)
            throw AppMintPushClient.PushException("Image is larger than 2 MB — pick a smaller one")
    val body =
            JsonObject().apply {
                // NO_WRAP keeps the Base64 text on one line without newlines.
                addProperty("dataBase64", Base64.encodeToString(bytes, Base64.NO_WRAP))
            }
    return postJson(ctx, "/push/upload-image", body).get("url")?.takeUnless { it.isJsonNull }?.asString
            ?: throw AppMintPushClient.PushException("Upload did not return an image URL")
}
