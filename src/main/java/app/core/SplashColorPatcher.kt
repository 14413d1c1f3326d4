/*
 * Recolours one colour resource, in place, in two compiled formats: the binary resources.arsc
 * table and bundletool's protobuf resources.pb. On the arsc path, patchArscColor walks top-level
 * chunks and patchPackageTypes resolves key and type indices through findStringPoolIndex.
 * patchTypeEntries then overwrites the matching value, with isValidTypeEntry choosing night or day
 * chunks. On the pb path, patchPbColor finds the name bytes, patchEntryColors steps through its
 * ConfigValues, and patchColorValue rewrites a same-width varint using the small protobuf readers.
 * Both return the array they were given, and resolveSplashArgb computes the colour to write.
 */
package app.core

import com.dorletec.generator.ApkConfig
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object SplashColorPatcher {

    /**
     * Replaces the value of the [resName] color resource (by default the template's
     * `splash_window_bg`) in a precompiled resources.arsc with [argb], editing ONLY the
     * entry's data value in place — no chunk or string-pool resizing.
     *
     * Looks the key up in each table package's key string pool and patches that key's
     * Res_value in every `color` type chunk of the package. Throws if no entry is patched.
     *
     * [night] selects which `values*` config to patch: only type chunks whose
     * configuration's ui-mode night bits match it are patched. `null` patches every match.
     */
    fun patchArscColor(
        arsc: ByteArray,
        argb: Int,
        resName: String = "splash_window_bg",
        night: Boolean? = null
    ): ByteArray {
        // Little-endian view over the same array, so every putShort or putInt below writes
        // straight into arsc.
        val buf = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN)
        var patched = 0
        // Starts past the table header: its 16-bit header size at offset 2 is where the first
        // child chunk begins.
        var off = buf.getShort(2).toInt() and 0xFFFF
        while (off + 8 <= arsc.size) {
            val type = buf.getShort(off).toInt() and 0xFFFF
            // Chunk sizes are read unsigned; zero, or a size of 2^31 or more that wraps negative,
            // stops the walk so off never stalls or moves backward.
            val size = (buf.getInt(off + 4).toLong() and 0xFFFFFFFFL).toInt()
            if (size <= 0) break
            if (type == 0x0200) {
                // 0x0200 marks a package chunk. Its end is clamped to the array length so the type
                // walk inside stays within the buffer.
                patched += patchPackageTypes(arsc, buf, off, minOf(off + size, arsc.size), argb, resName, night)
            }
            off += size
        }
        // Zero patched entries, whether from no matching key, no colour type or no chunk matching
        // night, is treated as a hard failure.
        if (patched <= 0) {
            error(
                "resources.arsc has no color/$resName entry" + configSuffix(night) +
                    " to patch — the generated app would " +
                    (if (resName == "splash_window_bg")
                        "cold-start on the template's hardcoded #3F51B5 instead of the app's splash colour. "
                    else
                        "ship the template's placeholder adaptive-icon background instead of a colour sampled from the creator's own artwork. ") +
                    "Re-extract template_resources.arsc from a template build that still defines it."
            )
        }
        return arsc
    }

    /**
     * Label added to the error messages so they name which configuration had no entry.
     */
    fun configSuffix(night: Boolean?): String = when (night) {
        true -> " (values-night)"
        false -> " (default, not night)"
        null -> ""
    }

    fun patchPackageTypes(
        arsc: ByteArray,
        buf: ByteBuffer,
        pkgOff: Int,
        pkgEnd: Int,
        argb: Int,
        resName: String,
        night: Boolean?
    ): Int {
        var count = 0
        // Package header fields: header size at +2, and the type and key string pool offsets at
        // +268 and +276, both relative to pkgOff.
        val headerSize = buf.getShort(pkgOff + 2).toInt() and 0xFFFF
        val typeStringsOff = (buf.getInt(pkgOff + 268).toLong() and 0xFFFFFFFFL).toInt()
        val keyStringsOff = (buf.getInt(pkgOff + 276).toLong() and 0xFFFFFFFFL).toInt()
        if (typeStringsOff <= 0 || keyStringsOff <= 0) return 0
        val splashKey = findStringPoolIndex(arsc, buf, pkgOff + keyStringsOff, resName)
        // Type ids are 1-based while pool indices are 0-based, so "color" at index 2 becomes id 3.
        // A missing name gives -1 + 1 = 0, which is rejected below.
        val colorType = findStringPoolIndex(arsc, buf, pkgOff + typeStringsOff, "color") + 1
        if (splashKey < 0 || colorType <= 0) return 0
        // Every matching color type chunk in the package is patched.
        var typeOff = pkgOff + headerSize
        // Child chunks start right after the package header; string pool chunks there are passed
        // over by the type check.
        while (typeOff + 8 <= pkgEnd) {
            val type = buf.getShort(typeOff).toInt() and 0xFFFF
            val size = (buf.getInt(typeOff + 4).toLong() and 0xFFFFFFFFL).toInt()
            if (size <= 0) break
            // 0x0201 marks a type chunk, and its id byte at +8 must equal colorType.
            if (type == 0x0201 && (arsc[typeOff + 8].toInt() and 0xFF) == colorType &&
                // With [night] set, only chunks whose config ui-mode matches it are patched.
                (night == null || isValidTypeEntry(arsc, buf, typeOff) == night)
            ) {
                count += patchTypeEntries(arsc, buf, typeOff, splashKey, argb)
            }
            typeOff += size
        }
        return count
    }

    fun isValidTypeEntry(arsc: ByteArray, buf: ByteBuffer, typeOff: Int): Boolean {
        // At +20 the chunk's configuration begins with its own size. Requiring at least 32 makes
        // sure byte +49, the configuration's ui-mode byte, lies inside it. Mask 0x30 keeps the
        // night bits and 0x20 means night, so an unspecified night setting counts as not night.
        val entryCount = (buf.getInt(typeOff + 20).toLong() and 0xFFFFFFFFL).toInt()
        return entryCount >= 32 && typeOff + 50 <= arsc.size &&
            (arsc[typeOff + 49].toInt() and 0x30) == 0x20
    }

    /** Patches the Res_value of the [splashKey] entry in ONE color type chunk;
     * returns the number patched. */
    fun patchTypeEntries(
        arsc: ByteArray,
        buf: ByteBuffer,
        typeOff: Int,
        splashKey: Int,
        argb: Int
    ): Int {
        var count = 0
        val typeHeaderSize = buf.getShort(typeOff + 2).toInt() and 0xFFFF
        // Type header: flags at +9, entry count at +12, and entriesStart at +16, the offset from
        // typeOff to the entry data. The offset table starts right after the header.
        val flags = arsc[typeOff + 9].toInt() and 0xFF
        val entryCount = (buf.getInt(typeOff + 12).toLong() and 0xFFFFFFFFL).toInt()
        val entriesStart = (buf.getInt(typeOff + 16).toLong() and 0xFFFFFFFFL).toInt()
        val denseFlag = 0x01
        val sparseFlag = 0x02
        // With flag 0x01 each table slot is 4 bytes; with only 0x02 set, slots are 16-bit;
        // otherwise they are 32-bit.
        val offsetScale = if (flags and denseFlag != 0) 4
            else if (flags and sparseFlag != 0) 2 else 4
        for (i in 0 until entryCount) {
            // Under flag 0x01 a slot carries the offset in its high 16 bits, counted in 4-byte
            // units: slot 0x00030007 gives 3 * 4 = 12 bytes. No slot here is skipped as absent.
            val entryOffset: Int = if (flags and denseFlag != 0) {
                    (((buf.getInt(typeOff + typeHeaderSize + i * 4).toLong() and 0xFFFFFFFFL)
                        ushr 16) and 0xFFFF).toInt() * 4
                } else {
                    val raw = if (offsetScale == 2) {
                            buf.getShort(typeOff + typeHeaderSize + i * 2).toInt() and 0xFFFF
                        } else {
                            (buf.getInt(typeOff + typeHeaderSize + i * 4).toLong() and 0xFFFFFFFFL).toInt()
                        }
                    // 16-bit offsets count 4-byte units; 32-bit offsets are byte offsets.
                    if (offsetScale == 2) {
                        // 0xFFFF marks an absent entry; otherwise raw 5 becomes byte offset 20.
                        if (raw == 0xFFFF) continue
                        raw * 4
                    } else {
                        // 0xFFFFFFFF marks an absent entry in the 32-bit table.
                        if (raw == 0xFFFFFFFF.toInt()) continue
                        raw
                    }
                }
            val ev = typeOff + entriesStart + entryOffset
            // Skips offsets that land outside the array; 8 bytes covers either an entry header or
            // a whole compact entry.
            if (ev < 0 || ev + 8 > arsc.size) continue
            val entrySize = buf.getShort(ev).toInt() and 0xFFFF
            val entryFlags = buf.getShort(ev + 2).toInt() and 0xFFFF
            val complex = 0x0001
            val compact = 0x0008
            // A compact entry (flag 0x0008) keeps its key in the first 16 bits, read here as
            // entrySize, and its 32-bit data at +4. Its value type sits in the high byte of the
            // flags, so that byte becomes 0x1C and the low flag byte is kept.
            if (entryFlags and compact != 0) {
                if (entrySize == splashKey) {
                    buf.putShort(ev + 2, (0x1C00 or (entryFlags and 0xFF)).toShort())
                    buf.putInt(ev + 4, argb)
                    count++
                }
                continue
            }
            // Full entry: the key string index is at +4. Complex entries are left alone because
            // they do not hold a single value.
            val key = buf.getInt(ev + 4)
            if (key == splashKey && (entryFlags and complex) == 0) {
                // The value follows the entry header, whose size is the first 16 bits. Inside the
                // value, the type byte is at +3 and the data at +4; both are bounds-checked
                // together.
                val vo = ev + entrySize
                if (vo + 8 <= arsc.size) {
                    arsc[vo + 3] = 0x1C.toByte()  // Res_value.dataType = COLOR_ARGB8
                    buf.putInt(vo + 4, argb)
                    count++
                }
            }
        }
        return count
    }

    // ---------------------------------------------------------------------
    // bundletool resources.pb (Resources.proto) patcher
    // ---------------------------------------------------------------------

    /**
     * Recolours [resName] in a template resources.pb. Finds each occurrence of the
     * entry name (field 2), then walks its ConfigValues (field 6) → field 2 → field 4
     * → field 7 and rewrites the first varint of a field in [colorTypeRange] in place
     * at the SAME byte length, so no message length needs fixing. Throws if no entry
     * was patched.
     *
     * [night] picks which `values*` config to recolour (see [patchArscColor]).
     */
    fun patchPbColor(
        pb: ByteArray,
        argb: Int,
        resName: String = "splash_window_bg",
        night: Boolean? = null
    ): ByteArray {
        // Searches for the serialised name field: tag 0x12 (field 2, wire type 2), a one-byte
        // length, then the UTF-8 name. This matches only names under 128 bytes, whose length fits
        // a one-byte varint.
        val name = resName.toByteArray(Charsets.UTF_8)
        val keyPrefix = byteArrayOf(0x12, name.size.toByte()) + name
        var patched = 0
        var start = 0
        while (true) {
            val idx = indexOfBytes(pb, keyPrefix, start)
            if (idx < 0) break
            // ConfigValues are searched just after the name, and scanning resumes past the name so
            // each occurrence is visited once.
            patched += patchEntryColors(pb, idx + 2 + name.size, argb, night)
            start = idx + 2 + name.size
        }
        if (patched <= 0) {
            error(
                "resources.pb has no color/$resName entry" + configSuffix(night) +
                    " to patch — the generated AAB would " +
                    (if (resName == "splash_window_bg")
                        "cold-start on the template's hardcoded #3F51B5 instead of the app's splash colour. "
                    else
                        "ship the template's placeholder adaptive-icon background instead of a colour sampled from the creator's own artwork. ") +
                    "Re-extract template_bundle/base/resources.pb from a template build that defines it."
            )
        }
        return pb
    }

    fun patchColorValue(pb: ByteArray, configValue: Pair<Int, Int>, argb: Int): Boolean {
        // Descends ConfigValue → field 2 → field 4 → field 7, each search limited to its parent's
        // range. Any missing level means nothing is patched.
        val value = findLengthDelimitedField(pb, configValue.first, configValue.second, 2) ?: return false
        val compound = findLengthDelimitedField(pb, value.first, value.second, 4) ?: return false
        val color = findLengthDelimitedField(pb, compound.first, compound.second, 7) ?: return false

        // Walk the innermost message; recolour the first varint field in colorTypeRange in place.
        var i = color.first
        while (i < color.second) {
            val tag = readVarint(pb, i) ?: return false
            val field = (tag.first ushr 3).toInt()
            val wire = (tag.first and 7L).toInt()
            // Non-varint fields are skipped whole; only a varint can be rewritten at a fixed width
            // here.
            if (wire != 0) { i = skipValue(pb, tag.second, wire) ?: return false; continue }
            val num = readVarint(pb, tag.second) ?: return false
            if (field in colorTypeRange) {
                // Opaque colours have the top bit set, so as unsigned values they always encode to
                // 5 bytes; 0xFF000000, for example, takes 5. The existing varint must also be 5
                // bytes, or enclosing length prefixes would no longer match.
                val newBytes = encodeVarint(argb.toLong() and 0xFFFFFFFFL)
                val width = num.second - tag.second
                if (newBytes.size != width) {
                    error(
                        "splash colour varint would change length ($width -> ${newBytes.size}); " +
                            "an in-place patch cannot keep resources.pb message lengths valid"
                    )
                }
                System.arraycopy(newBytes, 0, pb, tag.second, newBytes.size) // same length, in place
                return true
            }
            i = num.second
        }
        return false
    }

    /**
     * Field numbers accepted as the colour varint inside the innermost message.
     */
    val colorTypeRange = 9..12

    // Recolours each ConfigValue (field 6) of one entry that matches [night].
    fun patchEntryColors(pb: ByteArray, from: Int, argb: Int, night: Boolean?): Int {
        var patched = 0
        // The first field 6, and every field before it, must end within 128 bytes after the name,
        // otherwise 0 is returned.
        var configValue = findLengthDelimitedField(pb, from, minOf(from + 128, pb.size), 6) ?: return 0
        while (true) {
            if (night == null || isNightConfig(pb, configValue) == night) {
                if (patchColorValue(pb, configValue, argb)) patched++
            }
            // After a ConfigValue, the next ConfigValue is immediately the next
            // repeated field-6 element (tag 0x32).
            val nextTag = readVarint(pb, configValue.second) ?: return patched
            if (nextTag.first != 0x32L) return patched
            val len = readVarint(pb, nextTag.second) ?: return patched
            // Rejects lengths that run past the array or wrap negative. The next ConfigValue's
            // range is its value bytes.
            val end = len.second + len.first.toInt()
            if (end > pb.size || end < len.second) return patched
            configValue = Pair(len.second, end)
        }
    }

    // True when the ConfigValue's config (field 1) has varint field 17 set to 1.
    fun isNightConfig(pb: ByteArray, configValue: Pair<Int, Int>): Boolean {
        // The config is field 1. A missing config, a missing field 17, or a value other than 1 all
        // count as not night.
        val config = findLengthDelimitedField(pb, configValue.first, configValue.second, 1) ?: return false
        var i = config.first
        while (i < config.second) {
            val tag = readVarint(pb, i) ?: return false
            val field = (tag.first ushr 3).toInt()
            val wire = (tag.first and 7L).toInt()
            if (wire != 0) { i = skipValue(pb, tag.second, wire) ?: return false; continue }
            val value = readVarint(pb, tag.second) ?: return false
            if (field == 17) return value.first == 1L
            i = value.second
        }
        return false
    }

    // Finds the first length-delimited field [wantField] in pb[from, end); returns its
    // [valueStart, valueEnd) range. Skips other fields by their wire type.
    fun findLengthDelimitedField(pb: ByteArray, from: Int, end: Int, wantField: Int): Pair<Int, Int>? {
        var i = from
        while (i < end) {
            val tag = readVarint(pb, i) ?: return null
            val field = (tag.first ushr 3).toInt()
            val wire = (tag.first and 7L).toInt()
            // Only length-delimited fields can be returned. A length running past end, or wrapping
            // negative, ends the search with null instead of being skipped.
            if (wire == 2) {
                val len = readVarint(pb, tag.second) ?: return null
                val valueEnd = len.second + len.first.toInt()
                if (valueEnd > end || valueEnd < len.second) return null
                if (field == wantField) return Pair(len.second, valueEnd)
                i = valueEnd
            } else {
                i = skipValue(pb, tag.second, wire) ?: return null
            }
        }
        return null
    }

    // Reads a base-128 varint at pb[at]; returns Pair(value, nextIndex) or null.
    fun readVarint(pb: ByteArray, at: Int): Pair<Long, Int>? {
        var result = 0L
        var shift = 0
        var i = at
        // At most ten 7-bit groups (shift 0 to 63) are read, and a truncated or longer varint
        // gives null. For example, bytes AC 02 give 0x2C | (2 shl 7) = 300, with the next index at
        // + 2.
        while (i < pb.size && shift <= 63) {
            val b = pb[i].toInt() and 0xFF
            result = result or ((b and 0x7F).toLong() shl shift)
            i++
            if (b and 0x80 == 0) return Pair(result, i)
            shift += 7
        }
        return null
    }

    fun encodeVarint(value: Long): ByteArray {
        // Emits the low 7-bit group first and sets 0x80 on all groups but the last: 300 becomes AC
        // 02, and 0 becomes a single zero byte.
        val out = ArrayList<Byte>(10)
        var v = value
        while (true) {
            val b = (v and 0x7F).toInt()
            v = v ushr 7
            if (v == 0L) { out.add(b.toByte()); break }
            out.add((b or 0x80).toByte())
        }
        return out.toByteArray()
    }

    // Skips one field value of the given wire type; returns the index after it.
    fun skipValue(pb: ByteArray, after: Int, wire: Int): Int? = when (wire) {
        // Fixed-width wire types 1 and 5 advance by 8 and 4 bytes. Group types 3 and 4 give null,
        // which aborts the caller's walk.
        0 -> readVarint(pb, after)?.second
        1 -> after + 8
        2 -> {
            val len = readVarint(pb, after) ?: return null
            len.second + len.first.toInt()
        }
        5 -> after + 4
        else -> null
    }

    fun indexOfBytes(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        // An empty needle, or a start past haystack.size - needle.size (an empty range), yields
        // -1.
        if (needle.isEmpty()) return -1
        lastStart@ for (i in from..haystack.size - needle.size) {
            for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@lastStart
            return i
        }
        return -1
    }

    /** Returns the index of [needle] in the ResStringPool at [poolOff] (UTF-8 or
     * UTF-16), or -1 if it is absent. */
    fun findStringPoolIndex(arsc: ByteArray, buf: ByteBuffer, poolOff: Int, needle: String): Int {
        // The 28-byte pool header must fit: string count at +8, flags at +16, strings start at
        // +20, then one 32-bit offset per string from +28. Each offset is relative to poolOff +
        // stringsStart.
        if (poolOff + 28 > arsc.size) return -1
        val count = (buf.getInt(poolOff + 8).toLong() and 0xFFFFFFFFL).toInt()
        val flags = buf.getInt(poolOff + 16)
        val stringsStart = (buf.getInt(poolOff + 20).toLong() and 0xFFFFFFFFL).toInt()
        // Flag 0x100 marks UTF-8 storage; otherwise strings are read as UTF-16LE.
        val utf8 = (flags and 0x100) != 0
        for (i in 0 until count) {
            val strOff = poolOff + stringsStart +
                (buf.getInt(poolOff + 28 + i * 4).toLong() and 0xFFFFFFFFL).toInt()
            if (strOff < 0) continue
            if (strOff + 2 > arsc.size) continue
            val s = if (utf8) {
                    // char + byte lengths (each varint may be 1–2 bytes).
                    var c = 1; if (arsc[strOff].toInt() and 0x80 != 0) c = 2
                    var pos = strOff + c
                    val b0 = arsc[pos].toInt() and 0xFF
                    // A byte length with 0x80 set spans two bytes: 0x81 0x05 gives (1 shl 8) | 5 =
                    // 261.
                    val byteLen = if (b0 and 0x80 != 0) {
                        pos += 2; ((b0 and 0x7F) shl 8) or (arsc[pos - 1].toInt() and 0xFF)
                    } else { pos += 1; b0 }
                    if (pos + byteLen > arsc.size) continue
                    String(arsc, pos, byteLen, Charsets.UTF_8)
                } else {
                    var charCount = buf.getShort(strOff).toInt() and 0xFFFF
                    var p = strOff + 2
                    // A UTF-16 length with 0x8000 set continues in the next 16 bits. The char
                    // count doubled gives the byte count, and no terminator is read.
                    if (charCount and 0x8000 != 0) { charCount = ((charCount and 0x7FFF) shl 16) or (buf.getShort(p).toInt() and 0xFFFF); p += 2 }
                    val byteLen = charCount * 2
                    if (p + byteLen > arsc.size) continue
                    String(arsc, p, byteLen, Charsets.UTF_16LE)
                }
            // Returns the pool index, not a byte offset; it is compared to entry keys or turned
            // into a type id.
            if (s == needle) return i
        }
        return -1
    }

    /**
     * Unsigned readers with the same masks the code above applies inline.
     */
    fun readUShort(buf: ByteBuffer, off: Int): Int = buf.getShort(off).toInt() and 0xFFFF

    fun readUInt(buf: ByteBuffer, off: Int): Long = buf.getInt(off).toLong() and 0xFFFFFFFFL

    /**
     * Opaque ARGB for the splash window: the poster colour when a splash video is
     * packaged and a poster colour is known, else the configured splash colour (the
     * dark one for [night] when set and non-blank) given as 6 or 8 hex digits, an
     * optional leading `#`; 8-digit values keep only their low 24 bits. Opaque black
     * when the splash is disabled or the colour cannot be parsed.
     */
    fun resolveSplashArgb(config: ApkConfig, splashVideoPosterColor: Int?, night: Boolean): Int {
        val rgb: Int
        // A packaged video's poster colour wins even when the splash is disabled, and its alpha
        // byte is dropped.
        if (config.splashVideoToPackage != null && splashVideoPosterColor != null) {
            rgb = splashVideoPosterColor and 0xFFFFFF
        } else {
            // A disabled splash, like an unparseable colour, gives opaque black.
            if (!config.enableSplash) return 0xFF000000.toInt()
            val color = if (night) {
                // A null or blank dark colour falls back to the day colour.
                config.splashColorDark?.takeUnless { it.isBlank() } ?: config.splashColor
            } else {
                config.splashColor
            }
            val hex = color.trim().removePrefix("#")
            val parsed = when (hex.length) {
                // "#1A2B3C" parses to 0x1A2B3C, and "801A2B3C" keeps 0x1A2B3C by dropping its
                // first byte. Other lengths, such as three-digit shorthand, fall back to black.
                6 -> hex.toLongOrNull(16)
                8 -> hex.toLongOrNull(16)?.and(0xFFFFFFL)
                else -> null
            } ?: return 0xFF000000.toInt()
            rgb = parsed.toInt()
        }
        // Alpha is forced to 0xFF, so the result is always opaque and, as an Int, negative.
        return rgb or 0xFF000000.toInt()
    }}
