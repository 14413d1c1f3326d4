package com.dorletec.generator.ui.templates

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * The catalogue of HTML5 starter templates bundled with the app, one per folder under
 * `assets/templates/<id>/`.
 *
 * [load] only picks up folders holding **both** `index.html` and `template.json`; any other
 * folder drops out.
 *
 * **Config-driven.** Each template is described solely by its own `template.json`
 * (title, description, category, features, needs, network, source, optional adControl,
 * products, subscriptions).
 */
object TemplateCatalog {

    /** Assets subfolder holding the bundled templates. */
    const val ASSET_ROOT = "templates"

    /** The per-template metadata file. */
    const val META_FILE = "template.json"

    /** The HTML entry point inside each template folder — both required to count as a template. */
    const val ENTRY_FILE = "index.html"

    /** Default display order of category slugs; unlisted categories sort after these. */
    val CATEGORY_ORDER = listOf(
        "3d", "earn", "iap", "tools", "games", "productivity", "device", "media", "frameworks",
    )

    /** Safe folder-id shape: lowercase slug without `/`. */
    private val ID_RULE = Regex("^[a-z0-9][a-z0-9._-]*$")

    /**
     * Display order of pinned templates within their category; templates not listed here
     * sort after them.
     */
    val PINNED_ORDER = listOf(
        // 3D games
        "3d-jewellery-store", "3d-dice", "3d-cube-puzzle", "3d-product-viewer",
        "3d-solar-system", "3d-ancient-city", "3d-marble-race",
        // 2D games and tools
        "wave-rider", "2048",
        "tic-tac-toe", "space-shooter", "fullscreen", "gem-match",
        "fluid-splash", "flappy",
    )

    /** The value of [key] if it is a JSON string, else null. */
    private fun JsonObject.str(key: String): String? {
        val element = get(key) ?: return null
        // Numbers and booleans are not coerced, so "title": 5 reads as absent.
        return if (element.isJsonPrimitive && element.asJsonPrimitive.isString) element.asString else null
    }

    /** The trimmed, non-empty, distinct string entries of the array at [key] (empty if absent or not an array). */
    private fun JsonObject.strList(key: String): List<String> {
        val element = get(key) ?: return emptyList()
        if (!element.isJsonArray) return emptyList()
        return (element as JsonArray).mapNotNull {
            if (it.isJsonPrimitive && it.asJsonPrimitive.isString) {
                // Trimming comes before the distinct pass, so " a" and "a" collapse into one
                // entry. Blank entries are dropped.
                it.asString.trim().takeUnless { s -> s.isEmpty() }
            } else {
                null
            }
        }.distinct()
    }

    /** Applies the per-template overrides of [config] (hidden / category), then sorts by [config]. */
    fun arrange(list: List<TemplateInfo>, config: TemplateConfig): List<TemplateInfo> =
        sorted(
            list.mapNotNull { info ->
                val override = config.templates[info.id]
                // Hidden takes precedence over a category override. An override that only sets an
                // order leaves the entry unchanged here.
                when {
                    override == null -> info
                    override.hidden -> null
                    override.category != null && override.category != info.category ->
                        info.copy(category = override.category)
                    else -> info
                }
            },
            config,
        )

    /** (category slug, template count) pairs for the browse filter pills, in default category order. */
    fun categories(list: List<TemplateInfo>): List<Pair<String, Int>> =
        categories(list, TemplateConfig.DEFAULT)

    /** (category slug, template count) pairs, ordered by the category rank in [config], then by slug. */
    fun categories(list: List<TemplateInfo>, config: TemplateConfig): List<Pair<String, Int>> =
        list.groupingBy { it.category }.eachCount().toList()
            .sortedWith(compareBy({ categoryRank(it.first, config.categoryOrder) }, { it.first }))

    /** Position of [category] in [CATEGORY_ORDER]; unlisted categories rank last. */
    fun categoryRank(category: String): Int = categoryRank(category, CATEGORY_ORDER)

    /** Position of [category] in [order]; unlisted categories rank last. */
    fun categoryRank(category: String, order: List<String>): Int {
        val index = order.indexOf(category)
        // Every unlisted category shares rank order.size. Callers break that tie by slug, so
        // unknown categories come after known ones in alphabetical order.
        return if (index < 0) order.size else index
    }

    /**
     * Templates in [category] (all if null) whose title, description, category, features and
     * needs (also in humanized form) contain every whitespace-separated word of [query].
     */
    fun filter(list: List<TemplateInfo>, category: String?, query: String): List<TemplateInfo> {
        // A blank or whitespace-only query yields no terms, so only the category filter applies.
        val terms = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return list.filter { info ->
            if (category != null && info.category != category) return@filter false
            if (terms.isEmpty()) return@filter true
            val haystack = buildString {
                append(info.title)
                append(' ')
                append(info.description)
                append(' ')
                append(info.category)
                // Each tag is added both raw and humanized, so "dark mode" matches a "dark_mode"
                // tag.
                for (tag in info.features + info.needs) {
                    append(' ')
                    append(tag)
                    append(' ')
                    append(humanize(tag))
                }
            }.lowercase()
            // Matching is by substring, in any order. For example, "dice 3d" matches the title "3D
            // Dice".
            terms.all { it in haystack }
        }
    }

    /**
     * Discover + parse the bundled templates. [folders] = the ids of each asset folder,
     * [filesIn] returns the file names inside folder, [read] returns file text (null if
     * the asset path doesn't exist). A folder is a template iff it has both `index.html`
     * and `template.json`. Invalid metadata → folder skipped (never crashes a listing).
     */
    fun load(
        folders: List<String>,
        filesIn: (folder: String) -> List<String>,
        read: (assetPath: String) -> String?,
    ): List<TemplateInfo> {
        val found = ArrayList<TemplateInfo>()
        // Duplicate folder names would otherwise produce the same template twice.
        for (folder in folders.distinct()) {
            // The folder name is later spliced into an asset path, so only lowercase slugs without
            // ".." get this far.
            if (!isValidId(folder)) continue
            val files = filesIn(folder)
            // Both files must be listed. Having only one of them is not enough, so a folder with
            // metadata but no page is skipped.
            if (ENTRY_FILE !in files || META_FILE !in files) continue
            // A listed file that cannot be read is skipped instead of failing the whole load.
            val json = read("$ASSET_ROOT/$folder/$META_FILE") ?: continue
            parse(folder, json)?.let(found::add)
        }
        return sorted(found)
    }

    /**
     * Parse one `template.json` for [folderId]. `id` need only agree with the folder (or be
     * omitted); `title` is required; `category` defaults to `"tools"`; `description` /
     * `features` / `needs` default to empty; `network` must be exactly `true` to require a
     * connection (anything else → offline). Returns `null` on bad JSON, an id mismatch,
     * or a missing title — the caller skips those rather than risking a crash.
     */
    fun parse(folderId: String, json: String): TemplateInfo? {
        if (!isValidId(folderId)) return null
        val obj: JsonObject = try {
            // Malformed text throws here and is turned into null below. A valid JSON array or
            // primitive at the root is also rejected.
            val element = JsonParser.parseString(json)
            if (!element.isJsonObject) return null
            element.asJsonObject
        } catch (e: Exception) {
            return null
        }
        val declaredId = obj.str("id")
        // An omitted id is accepted, but a different one rejects the whole folder. The folder name
        // is always the id that gets stored.
        if (declaredId != null && declaredId != folderId) return null
        // A whitespace-only title counts as missing.
        val title = obj.str("title")?.trim().orEmpty()
        if (title.isEmpty()) return null

        val networkElement = obj.get("network")
        // Only a JSON boolean true counts. The string "true", 1 or null all leave the template
        // offline.
        val network = networkElement != null && networkElement.isJsonPrimitive &&
            networkElement.asJsonPrimitive.isBoolean && networkElement.asBoolean

        // A blank category falls back to "tools". Any adControl other than "developer" or
        // "automatic" (after trimming and lowercasing) becomes null. Needs are lowercased, but
        // features keep their case.
        return TemplateInfo(
            id = folderId,
            title = title,
            category = obj.str("category")?.trim()?.lowercase()?.ifEmpty { null } ?: "tools",
            description = obj.str("description")?.trim().orEmpty(),
            features = obj.strList("features"),
            needs = obj.strList("needs").map(String::lowercase),
            network = network,   // absent ⇒ false
            source = obj.str("source"),
            adControl = when (val mode = obj.str("adControl")?.trim()?.lowercase()) {
                "developer", "automatic" -> mode
                else -> null
            },
            products = obj.strList("products"),
            subscriptions = obj.strList("subscriptions"),
        )
    }

    /** True if [id] is a safe folder-id slug (lowercase, no separators / traversal). */
    fun isValidId(id: String): Boolean = id.length <= 80 && ID_RULE.matches(id) && ".." !in id

    /** Position of [id] in [PINNED_ORDER]; unpinned templates rank last. */
    fun pinnedRank(id: String): Int = PINNED_ORDER.indexOf(id).let { if (it < 0) PINNED_ORDER.size else it }

    /** [list] sorted with the default config. */
    fun sorted(list: List<TemplateInfo>): List<TemplateInfo> = sorted(list, TemplateConfig.DEFAULT)

    /**
     * [list] sorted by category rank, category, templates with an explicit order first,
     * that order, pinned rank, title and id.
     */
    fun sorted(list: List<TemplateInfo>, config: TemplateConfig): List<TemplateInfo> {
        val categoryOrder = config.categoryOrder
        // Templates with an explicit order come before those without. The 0L only fills the slot
        // for templates that have no order, and they are already grouped after. For example,
        // orders 5 and 2 sort 2, 5, then all unordered templates by pinned rank and title.
        return list.sortedWith(
            compareBy(
                { categoryRank(it.category, categoryOrder) },
                { it.category },
                { if (config.templates[it.id]?.order != null) 0 else 1 },
                { config.templates[it.id]?.order ?: 0L },
                { pinnedRank(it.id) },
                { it.title.lowercase() },
                { it.id },
            ),
        )
    }

    /**
     * Render a `category` slug or tag for the UI: split camelCase, turn `_`/`-`/`.` runs into
     * spaces, collapse whitespace, lowercase, and capitalise the first letter only.
     * So productivity → "Productivity", create_design → "Create design".
     */
    fun humanize(name: String): String = name
        .trim()
        .replace(Regex("([a-z0-9])([A-Z])"), "$1 $2")   // camelCase → words
        .replace(Regex("[_\\-.]+"), " ")                // separators → spaces
        .replace(Regex("\\s+"), " ")
        .trim()
        .lowercase()
        .replaceFirstChar { it.uppercaseChar() }

    /** The single uppercase letter shown on a template's generated thumbnail (its title's initial). */
    fun initial(title: String): String = title.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()?.toString() ?: "?"
}
