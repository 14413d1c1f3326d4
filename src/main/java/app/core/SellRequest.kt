package app.core

import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Запрос «Продавать в приложении»: промт для ИИ-редактора, шаги в Google Play и конфиг покупки.
 */
data class SellRequest(
    /** Что продаём, своими словами. */
    val what: String,
    /** "once" (разовая покупка) или "monthly" (подписка). */
    val kind: String,
    /** Цена, как её ввёл пользователь. */
    val price: String,
    /** Идентификатор продукта. */
    val productId: String,
    /** Покупка снимает рекламу. */
    val removesAds: Boolean,
) {

    /** Шаги на стороне Google Play; у шага «buy» ссылки нет. */
    fun buildSteps(): List<Step> = listOf(
        Step("upload", "https://play.google.com/console/"),
        Step(if (kind == "monthly") "subscription" else "product", "https://play.google.com/console/"),
        Step("tester", "https://play.google.com/console/"),
        Step("buy", ""),
        Step("live", "https://play.google.com/console/"),
    )

    /** Промт для ИИ-редактора: покупка подключается только метками data-iap-*. */
    fun buildPrompt(): String = buildString {
        // The shell acts only on these labels, so the prompt forbids purchase code and SDKs.
        append(
            "Add an in-app purchase to this app using ONLY the Brindle purchase labels " +
                "(no purchase code, no SDK, no scripts). The app runs inside the Brindle " +
                "Android shell, which finds these labels and handles payment, price display " +
                "and restore by itself.\n",
        )
        append("What is sold and where the button goes: ${what.trim()}\n")
        // The button and data-iap-show must carry the same id that toPayload sends.
        append("Product id (use EXACTLY this, same spelling): $productId\n")
        append("Rules:\n")
        // {price} stays literal in the prompt; the shell substitutes the store price.
        append(
            "- Add ONE button: <button data-iap-buy=\"$productId\" " +
                "data-iap-label=\"<short label> — {price}\" " +
                "data-iap-owned=\"✓ <owned label>\">…</button>. " +
                "{price} is replaced by Google's real price; keep it in the label.\n",
        )
        append(
            "- Put the paid content or feature inside an element with data-iap-show=\"" +
                "$productId\" that starts hidden (the shell reveals it after purchase and " +
                "again at every launch for buyers). If something must disappear after " +
                "buying, mark it data-iap-hide.\n",
        )
        append(
            "- Wrap the button in an element with data-iap-container so it only appears " +
                "inside the app (the web preview has no store).\n",
        )
        if (kind == "monthly") {
            append("- This is a monthly subscription: say so in the label (e.g. \"— {price}/month\").\n")
        }
        if (removesAds) {
            append(
                "- Buying it removes the ads: the shell handles that from the product id; " +
                    "do not write any ad code.\n",
            )
        }
        append("- Do not gate anything that already works for free; keep the existing design; change as little as possible.")
    }

    /** Шаг пакета: ключ и ссылка (может быть пустой). */
    data class Step(val key: String, val url: String)

    /** Конфиг покупки для приложения. */
    fun toPayload(): JsonObject = JsonObject().apply {
        /**
         * productId and kind go out as given; isValid is what checks them.
         */
        addProperty("enableIapCatalog", true)
        addProperty("removesAds", removesAds)
        addProperty("productId", productId)
        addProperty("kind", kind)
    }

    fun toJson(): String = Gson().toJson(this)

    /** Пригоден к продаже: ясное «что продаю» и валидный идентификатор продукта. */
    fun isValid(): Boolean =
        what.trim().length >= 3 &&
            productId.matches(Regex("[a-z0-9_]{3,40}")) &&
            (kind == "once" || kind == "monthly")

    companion object {
        /**
         * Id продукта: для снятия рекламы — `remove_ads` (месячная — `remove_ads_monthly`),
         * иначе слаг из описания (не длиннее 32 символов, по умолчанию `pro_unlock`).
         */
        fun buildProductId(what: String, removesAds: Boolean, kind: String): String {
            // Ad removal uses fixed ids and ignores the description.
            if (removesAds) return if (kind == "monthly") "remove_ads_monthly" else "remove_ads"
            // "Dark Theme!" becomes "dark_theme"; text with no Latin letters or digits falls back
            // to "pro_unlock". A monthly id keeps 24 slug characters plus _monthly, at most 32.
            val slug = what.lowercase()
                .replace(Regex("[^a-z0-9]+"), "_")
                .trim('_')
                .take(32)
                .ifBlank { "pro_unlock" }
            // Подписка получает суффикс _monthly.
            return if (kind == "monthly") "${slug.take(24)}_monthly" else slug
        }

        // Any parse failure yields null rather than throwing.
        fun fromJson(s: String): SellRequest? =
            try {
                Gson().fromJson(s, SellRequest::class.java)
            } catch (e: Exception) {
                null
            }
    }
}
