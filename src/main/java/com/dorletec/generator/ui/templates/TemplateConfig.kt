package com.dorletec.generator.ui.templates

import com.google.gson.JsonParser

/** Template overrides parsed from a config JSON blob. Pure. */
data class TemplateConfig(
    val version: Long,
    val categoryOrder: List<String>,
    val templates: Map<String, Override>,
) {
    /** Per-template override; null fields ⇒ keep the built-in / pack default. */
    data class Override(
        val category: String? = null,   // override category
        val order: Long? = null,        // position within its category
        val hidden: Boolean = false,    // hide the template
        val hot: Boolean = false,       // mark the template as hot
    )

    /** True if [id] is curated hot (false for unknown ids). */
    fun isHot(id: String): Boolean = templates[id]?.hot == true

    companion object {
        const val SCHEMA = 1
        val DEFAULT = TemplateConfig(0, TemplateCatalog.CATEGORY_ORDER, emptyMap())

        /** Parse the config blob; null if it isn't a matching-schema config. Invalid template entries are skipped. */
        fun parse(json: String): TemplateConfig? {
            val root = try {
                val el = JsonParser.parseString(json)
                if (!el.isJsonObject) return null
                el.asJsonObject
            } catch (_: Exception) { return null }
            val schema = root.get("schema")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt
            // Any other schema value, including a missing one, rejects the whole blob instead of
            // parsing it partially.
            if (schema != SCHEMA) return null
            // A missing version falls back to 0, the same version DEFAULT carries.
            val version = root.get("version")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong ?: 0L
            val categoryOrder = root.get("categoryOrder")?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { el ->
                    if (el.isJsonPrimitive && el.asJsonPrimitive.isString) el.asString.trim().lowercase().takeIf { it.isNotEmpty() } else null
                }?.distinct()
            val overrides = mutableMapOf<String, Override>()
            root.get("templates")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.forEach { (slug, e) ->
                if (TemplateCatalog.isValidId(slug) && e.isJsonObject) {
                    val o = e.asJsonObject
                    val cat = o.get("category")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
                        ?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
                    val ord = o.get("order")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                        ?.asDouble?.takeIf { it.isFinite() }?.toLong()
                    // A missing or rejected flag reads as false.
                    fun bool(key: String) = o.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean ?: false
                    overrides[slug] = Override(cat, ord, bool("hidden"), bool("hot"))
                }
            }
            // An absent list, or one left empty after trimming, lowercasing and dropping blanks
            // and duplicates, falls back to the catalog order.
            return TemplateConfig(version, categoryOrder?.takeIf { it.isNotEmpty() } ?: TemplateCatalog.CATEGORY_ORDER, overrides)
        }
    }
}
