package app.core

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * The launch checklist of a promoted app: its listing copy, promo video and website, the store
 * assets made so far (feature graphic size, screenshot counts per device) and when it last changed.
 */
data class Checklist(
    val packageName: String,
    val title: String = "",
    val shortDescription: String = "",
    val fullDescription: String = "",
    val videoUrl: String = "",
    val websiteUrl: String = "",
    /** "1024x500" once a feature graphic was exported, else "". */
    val featureGraphic: String = "",
    /** Screenshot counts by device spec id. */
    val screenshots: Map<String, Int> = emptyMap(),
    val updatedAt: Long = 0L,
) {
    fun toJson(): String = JsonObject().apply {
        addProperty("packageName", packageName)
        addProperty("title", title)
        addProperty("shortDescription", shortDescription)
        addProperty("fullDescription", fullDescription)
        addProperty("videoUrl", videoUrl)
        addProperty("websiteUrl", websiteUrl)
        addProperty("featureGraphic", featureGraphic)
        add("screenshots", JsonObject().apply { screenshots.forEach { (k, v) -> addProperty(k, v) } })
        addProperty("updatedAt", updatedAt)
    }.toString()

    companion object {
        /** A missing or unreadable record gives an empty checklist for [packageName]. */
        fun fromJson(json: String?, packageName: String): Checklist {
            val o = json?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
                ?: return Checklist(packageName)
            fun s(k: String) = o.get(k)?.takeUnless { it.isJsonNull }?.asString.orEmpty()
            return Checklist(
                packageName = packageName,
                title = s("title"), shortDescription = s("shortDescription"), fullDescription = s("fullDescription"),
                videoUrl = s("videoUrl"), websiteUrl = s("websiteUrl"), featureGraphic = s("featureGraphic"),
                screenshots = o.getAsJsonObject("screenshots")?.entrySet()?.associate { it.key to it.value.asInt } ?: emptyMap(),
                updatedAt = o.get("updatedAt")?.takeUnless { it.isJsonNull }?.asLong ?: 0L,
            )
        }
    }
}
