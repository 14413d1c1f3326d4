package com.dorletec.generator.ui.templates

import java.security.NoSuchAlgorithmException

/** Hashes a bundled template's files with the template hash algorithm. */
object TemplateBundledHash {

    data class Bundled(val hash: String, val staged: Map<String, String>)

    /** Hashes each own file by its SHA-256, then each shared file it pulls in
     *  by [sharedSha]; [Bundled.staged] maps every path to its hash. */
    @Throws(NoSuchAlgorithmException::class)
    fun compute(
        files: List<String>,
        read: (String) -> ByteArray,
        sharedSha: (String) -> String,
    ): Bundled {
        // bytes already read, reused when looking up the needed shared files
        val cache = HashMap<String, ByteArray>()
        /**
         * Own files go in first.
         */
        val hashes = buildMap {
            for (rel in files) {
                val bytes = read(rel)
                cache[rel] = bytes
                put(rel, TemplateManifest.sha256Hex(bytes))
            }
            // Cached bytes avoid a second read. Only paths not among the own files are read here.
            val needed = TemplateShared.needed(files) { rel -> (cache[rel] ?: read(rel)).toString(Charsets.UTF_8) }
            // Shared entries are put after own files, so a shared key equal to an own path
            // replaces that path's hash.
            for ((key, asset) in needed) put(key, sharedSha(asset))
        }
        /**
         * The template hash covers every path and its hash, own and shared together.
         */
        return Bundled(TemplateManifest.templateHash(hashes), hashes)
    }
}
