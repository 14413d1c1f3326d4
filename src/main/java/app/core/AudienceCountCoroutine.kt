package app.core

import android.content.Context
import com.google.gson.JsonObject

/** Posts the audience (an empty object when null) and reads `{phones, audienceText}`. */
suspend fun PushClient.audienceCount(
        ctx: Context,
        packageName: String,
        audience: JsonObject?
): PushClient.AudienceCount {
    val body =
            JsonObject().apply {
                addProperty("package", packageName)
                // A null audience is sent as an empty object, never omitted.
                add("audience", audience ?: JsonObject())
            }
    val r = postJson(ctx, "/push/audience/count", body)
    // A missing or null "phones" count reads as 0.
    return PushClient.AudienceCount(
            r.get("phones")?.takeUnless { it.isJsonNull }?.asInt ?: 0,
            r.readString("audienceText"),
    )
}
