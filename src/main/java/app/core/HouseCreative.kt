package app.core

import android.graphics.Color
import org.json.JSONObject

/**
 * One in-house promo: texts, link, accent colour and gradient. [url] is an external web link or
 * a marketplace path of this app. It travels to HousePromoActivity as [serialized] JSON.
 */
data class HouseCreative(
    val id: String,
    val title: String,
    val body: String,
    val cta: String,
    val url: String,
    val hex: String,
    val gradient: String,
) {
    val accentColor: String get() = hex
    val gradientStops: List<String> get() = gradient.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    /** The creative's own label for its visit button. */
    val sourceNote: String get() = cta
    val isExternal: Boolean get() = url.startsWith("https://") || url.startsWith("http://")

    fun promoId(): String = id

    /** Shown only with its texts and link set and every colour readable. */
    fun isDisplayable(): Boolean =
        title.isNotBlank() && body.isNotBlank() && url.isNotBlank() && gradientStops.isNotEmpty() &&
            (gradientStops + hex).all { runCatching { Color.parseColor(it) }.isSuccess }

    fun serialized(): String = JSONObject()
        .put("id", id).put("title", title).put("body", body).put("cta", cta)
        .put("url", url).put("hex", hex).put("gradient", gradient)
        .toString()

    companion object {
        /** Null for a missing or broken string, or a creative that cannot be displayed. */
        fun parse(json: String?): HouseCreative? = try {
            val o = JSONObject(json ?: return null)
            HouseCreative(
                o.getString("id"), o.getString("title"), o.getString("body"), o.optString("cta"),
                o.getString("url"), o.getString("hex"), o.getString("gradient"),
            ).takeIf { it.isDisplayable() }
        } catch (e: Exception) {
            null
        }
    }
}
