package com.dorletec.generator.ui.templates

import java.io.File

/** A resolved template pack: where the bytes come from, the files it ships, and its shared deps. */
abstract class TemplateFiles(val id: String) {
    /**
     * Built once from the first own() call; later changes to own() are not seen by hasOwn or
     * hasTopLevel.
     */
    private val ownSet: Set<String> by lazy { own().toSet() }

    /** Whether this pack ships [rel] itself (constant-time). */
    fun hasOwn(rel: String): Boolean = rel in ownSet

    /** Whether [name] is one of the pack's own entries; subclasses may match top-level directories. */
    open fun hasTopLevel(name: String): Boolean = name in ownSet

    /** Open one of the pack's own asset files for reading. */
    abstract fun openOwn(rel: String): java.io.InputStream

    /** Directory of this pack. */
    abstract val dir: File?

    /**
     * Open an asset file for reading (the own files plus the referenced shared modules).
     * Always close the returned stream.
     */
    abstract fun open(rel: String): java.io.InputStream

    /** The pack's own asset-relative files. */
    abstract fun own(): List<String>

    /** Shared module files the pack's own files reference, with their contents. */
    val shared: Map<String, String> by lazy {
        // Computed on first access by reading every own file through openOwn, so that first access
        // reads the whole pack.
        TemplateShared.needed(own()) { rel -> openOwn(rel).bufferedReader().use { it.readText() } }
    }

    /** Own files plus the referenced shared modules (the full staged set). */
    fun staged(): List<String> = own() + shared.keys

    /** Read one of the pack's own files as UTF-8 text. */
    fun readText(rel: String): String = openOwn(rel).use { it.readBytes().toString(Charsets.UTF_8) }
}
