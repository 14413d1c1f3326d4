/*
 * Fetches the option lists used to build an audience for one package and parses all four lists
 * with the same local helper. It also returns a separate withUserId number, which defaults to 0.
 */
package app.core

import android.content.Context
import com.google.gson.JsonObject

/** Grouped `{ k, n }` options for the audience builder. */
suspend fun AppMintPushClient.audienceOptions(ctx: Context, packageName: String): AppMintPushClient.AudienceOptions {
    val r = fetchJson(ctx, "/push/audience/options?package=" + java.net.URLEncoder.encode(packageName, "UTF-8"))
    // Skips entries that are not objects or lack a usable k. A missing array becomes an empty
    // list, and a missing n counts as 0.
    fun parse(field: String): List<AppMintPushClient.KeyCount> =
            r.getAsJsonArray(field)?.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                val k = o.get("k")?.takeUnless { it.isJsonNull }?.asString ?: return@mapNotNull null
                AppMintPushClient.KeyCount(k, o.get("n")?.takeUnless { it.isJsonNull }?.asInt ?: 0)
            } ?: emptyList()
    return AppMintPushClient.AudienceOptions(
            countries = parse("countries"),
            languages = parse("languages"),
            appVersions = parse("appVersions"),
            tags = parse("tags"),
            withUserId = r.get("withUserId")?.takeUnless { it.isJsonNull }?.asInt ?: 0,
    )
}
