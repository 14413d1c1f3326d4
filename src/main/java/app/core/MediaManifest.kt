/*
 * Reads a project's media manifest from a path-to-content map and keeps valid image entries. Every
 * rejected entry except a non-object or one without an id leaves a warning. It also scans source
 * files for asset ids the code references. parse uses those ids to decide which images survive the
 * six-image cap, and findUndeclaredAssetIds reports referenced ids the manifest lacks.
 */
package app.core

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Assets declared in a project's `appmint_media.json`, plus the warnings raised while
 * parsing and validating it.
 */
data class MediaManifest(
    val assets: List<MediaAsset> = emptyList(),
    val warnings: List<String> = emptyList(),
) {
    /**
     * True also when the manifest exists but every entry was rejected.
     */
    val isEmpty: Boolean get() = assets.isEmpty()

    companion object {
        private val assetIdRegex = Regex("")

        /**
         * Parses the first `appmint_media.json` among the project's files. Parse and validation
         * problems become warnings; invalid entries are skipped.
         */
        fun parse(files: Map<String, String>): MediaManifest {
            // Takes the first matching path in map iteration order. With no manifest, the result
            // has no assets and no warnings.
            val raw = files.entries
                .firstOrNull { isManifestPath(it.key) }
                ?.value
                ?: return MediaManifest()

            val warnings = mutableListOf<String>()
            val declared = mutableListOf<MediaAsset>()

            // Any exception, including one thrown mid-loop, becomes a single warning. Entries
            // accepted before it are kept, and later ones are not read.
            try {
                val root = JsonParser.parseString(raw)
                val entries: Iterable<JsonElement>? = when {
                    root.isJsonArray -> root.asJsonArray
                    // Gson's getAsJsonArray casts the value, so an "assets" value that is not an
                    // array throws and lands in the catch.
                    root.isJsonObject && root.asJsonObject.has("assets") -> root.asJsonObject.getAsJsonArray("assets")
                    else -> {
                        warnings += "appmint_media.json: expected an array or { \"assets\": [...] }"
                        null
                    }
                }

                entries?.forEach { element ->
                    if (!element.isJsonObject) return@forEach
                    val obj = element.asJsonObject
                    // A missing or non-primitive id also drops the entry silently. The id is
                    // lowercased before validation, so "Hero" is checked as "hero".
                    val id = obj.readString("")?.lowercase() ?: return@forEach
                    if (!assetIdRegex.matches(id)) {
                        warnings += "appmint_media.json: invalid asset id '$id' (lowercase kebab-case, <=48 chars)"
                        return@forEach
                    }
                    // The first declaration of an id wins, and later copies are warned about and
                    // dropped.
                    if (declared.any { it.id == id }) {
                        warnings += "appmint_media.json: duplicate asset id '$id'"
                        return@forEach
                    }

                    // A missing kind counts as an image.
                    val kind = when (obj.readString("kind")?.lowercase()) {
                        "image", null -> AssetKind.IMAGE
                        "video" -> {
                            warnings += "appmint_media.json: asset '$id' is video — video generation is disabled; declare images only"
                            return@forEach
                        }
                        else -> {
                            warnings += "appmint_media.json: asset '$id' has unknown kind"
                            return@forEach
                        }
                    }

                    val prompt = obj.readString("prompt").orEmpty()
                    // The prompt is already trimmed, so "  a cat  " counts as 5 characters and is
                    // rejected.
                    if (prompt.length < 8) {
                        warnings += "appmint_media.json: asset '$id' needs a real generation prompt"
                        return@forEach
                    }

                    // A missing or unrecognised aspect falls back to SQUARE.
                    val aspect = when (obj.readString("aspect")?.lowercase()) {
                        "portrait" -> AspectRatio.PORTRAIT
                        "landscape" -> AspectRatio.LANDSCAPE
                        else -> AspectRatio.SQUARE
                    }

                    declared += MediaAsset(
                        id = id,
                        kind = kind,
                        prompt = prompt.take(1000),
                        aspect = aspect,
                    )
                }
            } catch (e: Exception) {
                warnings += "appmint_media.json: ${e.message ?: "invalid JSON"}"
            }

            val referencedByCode = collectReferencedIds(files)

            // Referenced-first so a cap-trim below drops unreferenced extras, not ids
            // the code actually reads.
            val images = declared.filter { it.kind == AssetKind.IMAGE }
                .sortedWith(compareByDescending<MediaAsset> { it.id in referencedByCode })
            val videos = declared.filter { it.kind == AssetKind.VIDEO }

            if (images.size > 6) {
                warnings += "appmint_media.json: ${images.size} images declared, cap is 6 — extras dropped"
            }
            if (videos.size > 0) {
                warnings += "appmint_media.json: ${videos.size} videos declared, cap is 0 — extras dropped"
            }
            val capped = images.take(6) + videos.take(0)

            // Keep declaration order once trimmed.
            val ordered = capped.sortedWith(declared.comparedBy())
            return MediaManifest(assets = ordered, warnings = warnings)
        }

        fun isManifestPath(path: String): Boolean {
            // Backslashes become slashes, and a leading "./" and letter case are ignored.
            // "Src\APPMINT_MEDIA.JSON" matches, while "myappmint_media.json" does not.
            val normalized = path.replace('\\', '/').removePrefix("./").lowercase()
            return normalized == "appmint_media.json" || normalized.endsWith("/appmint_media.json")
        }

        /**
         * Asset ids referenced from the scanned project files: literal ids passed to the
         * `appmintMedia(...)` getter and, when some getter call has no literal id, literal ids
         * assigned to image-like props.
         */
        internal fun collectReferencedIds(files: Map<String, String>): Set<String> {
            // There is no IGNORE_CASE, so a quoted id containing uppercase, such as
            // appmintMedia("Hero"), is not captured.
            val getterRegex = Regex("""appmintMedia\(\s*["'`]([a-z0-9][a-z0-9-]{0,47})["'`]\s*\)""")
            // Matches a call whose first non-space argument character is not a quote or ')', such
            // as appmintMedia(id). An empty appmintMedia() does not match.
            val voidFormRegex = Regex("""appmintMedia\(\s*[^"'`\s)]""")
            // It is unanchored and case-insensitive. Both coverUrl: 'city-night' and
            // backgroundImage: "x" (through its image suffix) match, and captures are lowercased
            // at the use site.
            val genericImagePropRegex = Regex(
                """(?:cover|image|img|media|photo|thumbnail|thumb|banner|poster|hero|before|after|preview|artwork|pack)(?:_?(?:id|url|ids|urls|src|image))?\s*:\s*["'`]([a-z0-9][a-z0-9-]{0,47})["'`]""",
                RegexOption.IGNORE_CASE,
            )
            val ids = mutableSetOf<String>()
            var hasVoidGetter = false

            fun isScannedFile(path: String) = path.endsWith("") || path.endsWith("") ||
                    path.endsWith("") || path.endsWith("")

            // Pass 1: every scanned file except the helper itself. Also record whether any
            // file calls the getter without a literal id.
            for ((path, content) in files) {
                val normalized = path.replace('\\', '/').lowercase()
                if (!isScannedFile(normalized)) continue
                // Excludes the helper file so its own calls are not counted as references.
                if (normalized.endsWith("/appmintmedia.ts") || normalized == "src/lib/appmintmedia.ts") continue
                getterRegex.findAll(content).forEach { ids += it.groupValues[1] }
                // One such call in any file enables the second pass for all files.
                if (voidFormRegex.containsMatchIn(content)) hasVoidGetter = true
            }

            // Pass 2: only when a getter call without a literal id was seen, count literal ids
            // of image-like props in the same files.
            if (hasVoidGetter) {
                // Scans every eligible file, not just those containing a call without a literal
                // id.
                for ((path, content) in files) {
                    val normalized = path.replace('\\', '/').lowercase()
                    if (!isScannedFile(normalized) || normalized.endsWith("/appmintmedia.ts") || normalized == "src/lib/appmintmedia.ts") continue
                    genericImagePropRegex.findAll(content).forEach { match ->
                        ids += match.groupValues[1].lowercase()
                    }
                }
            }
            return ids
        }

        /**
         * Referenced ids absent from the manifest.
         */
        fun findUndeclaredAssetIds(files: Map<String, String>): Set<String> {
            val referenced = collectReferencedIds(files)
            if (referenced.isEmpty()) return emptySet()
            // Returns early without parsing when nothing is referenced. Otherwise parse runs
            // collectReferencedIds a second time.
            val declared = parse(files).assets.map { it.id }.toSet()
            // Declared ids also include images dropped by the six-image cap only if they survived
            // it, so a referenced id that was trimmed is reported here.
            return referenced - declared
        }

        // Returns null for a missing key, JSON null, objects and arrays. A number or boolean
        // yields its string form, trimmed.
        private fun JsonObject.readString(key: String): String? =
            get(key)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString?.trim()
    }
}

/** Orders assets by their position in this list. */
private fun List<MediaAsset>.comparedBy(): Comparator<MediaAsset> =
    Comparator { a, b -> indexOfFirst { it.id == a.id }.compareTo(indexOfFirst { it.id == b.id }) }
