/*
 * Loads automations, optionally for one package, and maps each JSON entry to an Automation.
 * Message fields are read from a nested message object, while trigger, audience, stats and
 * delivery are read from the entry itself. Absent numbers read as 0, and absent objects become
 * either an empty object or null depending on the field.
 */
package app.core

import android.content.Context
import com.google.gson.JsonObject

/** Lists automations; the package filter is added only when `packageName` is non-empty. */
suspend fun AppMintPushClient.automations(ctx: Context, packageName: String?): List<AppMintPushClient.Automation> {
    val path =
            if (packageName.isNullOrEmpty()) {
                "/push/automations"
            } else {
                "/push/automations?package=" + java.net.URLEncoder.encode(packageName, "UTF-8")
            }
    // A response without an automations array yields an empty list instead of failing.
    val arr = fetchJson(ctx, path).getAsJsonArray("automations") ?: return emptyList()
    // asJsonObject throws if an element is not an object; unlike the audience options parser, this
    // one does not skip such elements.
    return arr.map { el ->
        val o = el.asJsonObject
        // Defaulting to an empty object lets the message readers below run without null checks.
        val msg = o.readObject("message") ?: JsonObject()
        fun JsonObject.optInt(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asInt ?: 0
        fun msgStr(k: String) = msg.readString(k)
        // Surface falls back to both when empty. Trigger defaults to an empty object, while
        // design, audience and delivery stay null when absent.
        AppMintPushClient.Automation(
                id = o.readString("id"),
                packageName = o.readString("package"),
                name = o.readString("name"),
                kind = o.readString("kind"),
                trigger = o.readObject("trigger") ?: JsonObject(),
                title = msgStr("title"),
                body = msgStr("body"),
                imageUrl = msgStr("imageUrl"),
                link = msgStr("link"),
                surface = msgStr("surface").ifEmpty { "both" },
                design = msg.readObject("design"),
                audience = o.readObject("audience"),
                enabled = o.get("enabled")?.takeUnless { it.isJsonNull }?.asBoolean ?: false,
                createdAt = o.readLong("createdAt"),
                updatedAt = o.readLong("updatedAt"),
                audienceText = o.readString("audienceText"),
                stats = parseStats(o.readObject("stats")),
                delivery = o.readObject("delivery")?.let {
                    AppMintPushClient.AutoDelivery(
                            it.optInt("sent"),
                            it.optInt("accepted"),
                            it.optInt("failed"),
                            it.optInt("removed"),
                            it.optInt("capped"),
                    )
                },
        )
    }
}
