/*
 * Asks the server how many phones match an audience filter for one package and returns that count
 * together with the server's description text of the audience.
 */
package app.core

import android.content.Context
import com.google.gson.JsonObject

/** Posts the audience (an empty object when null) and reads `{phones, audienceText}`. */
suspend fun AppMintPushClient.audienceCount(
        ctx: Context,
        packageName: String,
        audience: JsonObject?
): AppMintPushClient.AudienceCount {
    val body =
            JsonObject().apply {
                addProperty("package", packageName)
                add("audience", audience ?: JsonObject())
            }
    val r = postJson(ctx, "/push/audience/count", body)
    // A missing or JSON-null phones field yields a count of 0 rather than an error.
    return AppMintPushClient.AudienceCount(
            r.get("phones")?.takeUnless { it.isJsonNull }?.asInt ?: 0,
            r.readString("audienceText"),
    )
}
