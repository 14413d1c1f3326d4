/*
 * Writes zip-format APK files for the tests and encodes a minimal binary AndroidManifest.xml. The
 * manifest is a string pool followed by start and end tag chunks, all little-endian. These are
 * wrapped in an outer chunk header whose size covers everything.
 */
package com.dorletec.generator.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Builds small APKs for the tests: a zip with a binary AndroidManifest.xml (written here, as the
 * app's BinaryManifestWriter is not in the build) and whatever other entries a test passes.
 */
object TestApks {

    /**
     * Entries are written in the map's iteration order, and the stream is closed by use before the
     * file is returned.
     */
    fun write(file: File, entries: Map<String, ByteArray>): File {
        ZipOutputStream(file.outputStream()).use { zip ->
            for ((name, bytes) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return file
    }

    /** `<manifest package versionCode versionName><application icon="@0x7f0d0000" label/></manifest>`. */
    fun manifest(pkg: String, versionCode: Int, versionName: String): ByteArray {
        // Every name and every value string goes into one pool, and tags and attributes refer to
        // strings by their index in this list.
        val strings = listOf("manifest", "package", "versionCode", "versionName", "application", "icon", "label",
            pkg, versionName, "Test App")
        // indexOf returns the first match, so a value equal to an earlier string shares that
        // string's index.
        fun i(s: String) = strings.indexOf(s)
        val body = ByteArrayOutputStream().apply {
            // The package and version name are string values (type 0x03) that also carry their raw
            // index. The version code is an integer (type 0x10) with no raw string, hence -1.
            write(startTag(i("manifest"), attr(i("package"), i(pkg), 0x03, i(pkg)),
                attr(i("versionCode"), -1, 0x10, versionCode), attr(i("versionName"), i(versionName), 0x03, i(versionName))))
            // The icon is a resource reference (type 0x01) to a fixed id, and the label is a
            // string.
            write(startTag(i("application"), attr(i("icon"), -1, 0x01, 0x7f0d0000), attr(i("label"), i("Test App"), 0x03, i("Test App"))))
            write(endTag(i("application")))
            write(endTag(i("manifest")))
        }.toByteArray()
        val pool = stringPool(strings)
        // The outer header holds the type, a header size of 8 and the total size, which is 8 plus
        // the pool plus the body.
        return le(8) { putShort(0x0003).putShort(8).putInt(8 + pool.size + body.size) } + pool + body
    }

    /**
     * Allocates exactly size bytes in little-endian order, runs fill on the buffer and returns its
     * backing array.
     */
    private fun le(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    /**
     * Lets Int values such as attrs.size be written as 16-bit fields.
     */
    private fun ByteBuffer.putShort(v: Int): ByteBuffer = putShort(v.toShort())

    // UTF-8 pool: each string is its UTF-16 length, its UTF-8 length, the bytes and a 0.
    private fun stringPool(strings: List<String>): ByteArray {
        val data = ByteArrayOutputStream()
        val offsets = strings.map { s ->
            data.size().also {
                val b = s.toByteArray()
                // Each length is written as a single byte, so this works only for strings under
                // 128 bytes; for the ASCII strings used here, both lengths are equal.
                data.write(s.length); data.write(b.size); data.write(b); data.write(0)
            }
        }
        // Pads the string data to a multiple of 4 bytes.
        while (data.size() % 4 != 0) data.write(0)
        // The header is 28 bytes plus one 4-byte offset per string; with the manifest's 10 strings
        // that comes to 68.
        val start = 28 + 4 * strings.size
        return le(start) {
            // The header fields are the type, header size, chunk size, string count, a style count
            // of 0, the UTF-8 flag 0x100, where the strings start, and a style start of 0.
            putShort(0x0001).putShort(28).putInt(start + data.size()).putInt(strings.size).putInt(0)
                .putInt(0x100).putInt(start).putInt(0)
            offsets.forEach { putInt(it) }
        } + data.toByteArray()
    }

    /**
     * Each attribute takes 20 bytes: namespace -1, the name index and the raw value index, then an
     * 8-byte typed value made of its size, a zero byte, the type and the data.
     */
    private fun attr(name: Int, raw: Int, type: Int, data: Int): ByteArray =
        le(20) { putInt(-1).putInt(name).putInt(raw).putShort(8).put(0).put(type.toByte()).putInt(data) }

    /**
     * A start tag is 36 bytes plus 20 per attribute, so the manifest tag with three attributes
     * takes 96.
     */
    private fun startTag(name: Int, vararg attrs: ByteArray): ByteArray = le(36 + 20 * attrs.size) {
        putShort(0x0102).putShort(16).putInt(36 + 20 * attrs.size).putInt(1).putInt(-1)
        // After line number 1 and comment -1 come no namespace, the name, an attribute start and
        // size of 20 each, the count, and zeroed id, class and style indexes.
        putInt(-1).putInt(name).putShort(20).putShort(20).putShort(attrs.size).putShort(0).putShort(0).putShort(0)
        attrs.forEach { put(it) }
    }

    private fun endTag(name: Int): ByteArray =
        le(24) { putShort(0x0103).putShort(16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(name) }
}
