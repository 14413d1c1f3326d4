/*
 * Reads a JSON asset into a cached object and exposes typed getters for app, contact, FAQ and link
 * values, each with its own fallback. Every getter goes through getConfigJson, which loads the
 * asset on first use, so calling loadConfig early is optional. If reading or parsing fails, the
 * cache becomes an empty object and the getters return their defaults. The settings field, when
 * assigned, overrides the JSON for the two values under the `onesignal` key.
 */
package app.core

import android.content.Context
import com.dorletec.generator.data.AppSettings
import org.json.JSONObject

object AppConfig {

    private const val CONFIG_ASSET = "app_config.json"
    /**
     * Null until loadConfig runs; after that it holds either the parsed asset or an empty object.
     */
    private var config: JSONObject? = null
    var settings: AppSettings? = null
    private var appContext: Context? = null

    data class FaqItem(val question: String, val answer: String)

    private fun getConfigJson(context: Context): JSONObject {
        if (config == null) {
            loadConfig(context)
        }
        return config ?: JSONObject()
    }

    fun loadConfig(context: Context) {
        // The context is stored before the early return, so each call refreshes it even when the
        // config is already cached.
        appContext = context.applicationContext
        if (config != null) return
        try {
            val input = context.assets.open(CONFIG_ASSET)
            val json = input.bufferedReader().use { it.readText() }
            config = JSONObject(json)
        } catch (e: Exception) {
            e.printStackTrace()
            config = JSONObject()
        }
    }

    fun getAppName(context: Context): String =
        getConfigJson(context).optJSONObject("app")?.optString("name", "Web2APK") ?: "Web2APK"

    fun getCompanyName(context: Context): String =
        getConfigJson(context).optJSONObject("app")?.optString("company", "Northwind Apps") ?: "Northwind Apps"

    fun getContactEmail(context: Context): String =
        getConfigJson(context).optJSONObject("contact")?.optString("email", "helpdesk@northwind.example") ?: "helpdesk@northwind.example"

    fun getContactPhone(context: Context): String =
        getConfigJson(context).optJSONObject("contact")?.optString("phone", "") ?: ""

    /**
     * A settings id is used only when it is non-empty; an empty string falls through to the JSON
     * `app_id`, then to "".
     */
    fun getOneSignalAppId(context: Context): String =
        settings?.oneSignalAppId?.takeIf { it.isNotEmpty() }
            ?: getConfigJson(context).optJSONObject("onesignal")?.optString("app_id", "") ?: ""

    /**
     * Any non-null flag from settings wins, including false; the JSON flag is read only when that
     * value is null.
     */
    fun isOneSignalEnabled(context: Context): Boolean =
        settings?.oneSignalEnabled
            ?: getConfigJson(context).optJSONObject("onesignal")?.optBoolean("enabled", false) ?: false

    fun getFaqItems(context: Context): List<FaqItem> {
        // Non-object entries are skipped and missing keys become "", so [{"question":"Q"}, 5]
        // yields one item ("Q", "").
        val faqArray = getConfigJson(context).optJSONArray("faq") ?: return emptyList()
        val list = mutableListOf<FaqItem>()
        for (i in 0 until faqArray.length()) {
            val obj = faqArray.optJSONObject(i) ?: continue
            list.add(FaqItem(obj.optString("question", ""), obj.optString("answer", "")))
        }
        return list
    }

    fun getTutorialYoutubeUrl(context: Context): String =
        getConfigJson(context).optJSONObject("links")?.optString("tutorial_youtube", "") ?: ""

    fun getLiveChatUrl(context: Context): String =
        getConfigJson(context).optJSONObject("links")?.optString("live_chat", "") ?: ""
}
