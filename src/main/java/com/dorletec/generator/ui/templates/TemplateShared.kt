package com.dorletec.generator.ui.templates

/**
 * Files shared by all templates, bundled under `assets/templates/shared/`.
 */
object TemplateShared {

    /** `assets/templates/shared/`: the source dir of the shared files. */
    const val DIR = "shared"

    /** The bundled three.js module path that a template imports. See [needed]. */
    private const val THREE_IMPORT = "vendor/three.module.js"

    /**
     * Path in `shared/` → path in the shared assets dir. `three` ships with its licence text beside it.
     */
    val FILES: Map<String, String> = linkedMapOf(
        "vendor/three.module.js" to "three/three.module.js",
        "LICENSE-three.txt" to "three/LICENSE-three.txt",
    )

    /** The template's own source/text files that may reference the shared module. */
    private fun isCode(rel: String): Boolean =
        rel.endsWith(".html") || rel.endsWith(".js") || rel.endsWith(".mjs")

    /** The asset path inside `assets/` for one bundled shared file, or null if it is not a shared file. */
    fun assetFor(rel: String): String? = FILES[rel]?.let { "templates/$DIR/$it" }

    /**
     * Which shared files an export must ship, given the template's own [files] and a [read] of their text.
     *
     * A template that already ships [THREE_IMPORT] itself needs nothing. Otherwise, if any of its code
     * files outside `vendor/` references [THREE_IMPORT], every entry of [FILES] the template does not
     * already have is returned; else nothing.
     */
    fun needed(files: List<String>, read: (String) -> String): Map<String, String> {
        // A template that ships its own copy of the module uses that copy, so no shared file is
        // added.
        if (THREE_IMPORT in files) return emptyMap()
        // Files under vendor/ are skipped, so a vendored library that names the path does not by
        // itself pull in the shared copy.
        val reads = files.filter { isCode(it) && !it.startsWith("vendor/") }
        // Every FILES entry the template lacks is returned, so the licence text always travels
        // with the module. Reading stops at the first file that matches.
        return if (reads.any { THREE_IMPORT in read(it) }) FILES.filterKeys { it !in files } else emptyMap()
    }
}
