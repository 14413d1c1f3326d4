/*
 * Builds a Banner from a JSON object by reading seven trimmed string fields. Non-objects and
 * banners whose isValid is false give null. pickBanner chooses one banner from a list using a
 * rotation counter.
 */
package app.core

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal object BannerParser {

    // Trimmed string field, "" when absent or not a primitive.
    private fun JsonObject.str(key: String) =
        this[key]?.takeIf { it.isJsonPrimitive() }?.getAsString()?.trim().orEmpty()

    fun parseBanner(e: JsonElement): Banner? {
        if (!e.isJsonObject()) return null
        val obj = e.getAsJsonObject()
        val b = Banner(
            id = obj.str("id"),
            headline = obj.str("headline"),
            sub = obj.str("sub"),
            cta = obj.str("cta"),
            link = obj.str("link"),
            accent = obj.str("accent"),
            bg = obj.str("bg"),
        )
        return if (b.isValid) b else null
    }

    fun pickBanner(list: List<Banner>, rotation: Int): Banner? {
        if (list.isEmpty()) return null
        // floorMod keeps the index in range even when rotation is negative: rotation -1 with 3
        // banners picks index 2.
        return list[Math.floorMod(rotation, list.size)]
    }
}
