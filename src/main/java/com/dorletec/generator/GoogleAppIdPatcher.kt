package com.dorletec.generator

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Fills the app's single Firebase App ID slot with the per-app value.
 *
 * The template ships with an 87-char placeholder baked into
 * res/values/growth_google_app_id.xml; this class swaps it in place in
 * two resource tables:
 *
 * 1. resources.arsc, whose global string pool may be stored as UTF-8 or
 *    UTF-16. The writer matches that flag and overwrites the entry in
 *    place, so the pool's size and entry offsets are left unchanged.
 * 2. template_bundle/base/resources.pb, the proto resource table of the
 *    bundle. It length-prefixes every string, so the enclosing length
 *    prefixes are rewritten to fit the new value.
 *
 * Both functions verify the literal occurs exactly once and throw
 * otherwise.
 */
object GoogleAppIdPatcher {

    /** The marker baked into both the proto and the arsc table. */
    private const val PLACEHOLDER =
        "appmint_google_app_id_placeholder_0123456789abcdefghijklmnopqrstuvwxyz_0123456789abcdef"

    /** Patches [arsc] so the single string-pool entry equal to the
     *  placeholder becomes [value]. Output length equals input length. */
    fun patchResourcesArsc(arsc: ByteArray, value: String): ByteArray {
        // Work on a copy so the caller's array is untouched if a check below throws.
        val out = arsc.copyOf()
        val bb = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
        // Bytes 2..3 of the table chunk hold its header size, and the first child chunk starts
        // right after it.
        val headerSize = bb.getShort(2).toInt() and 0xFFFF
        // Only a string pool (type 0x0001) placed directly after the table header is supported;
        // any other layout fails here.
        check(bb.getShort(headerSize).toInt() and 0xFFFF == 0x0001) { "resources.arsc: no global string pool" }
        val poolStart = headerSize
        val poolHeaderSize = bb.getShort(poolStart + 2).toInt() and 0xFFFF
        val stringCount = bb.getInt(poolStart + 8)
        val flags = bb.getInt(poolStart + 16)
        // The string offsets table follows the pool header; each offset is
        // relative to the strings data at poolStart + stringsStart.
        val stringsStart = bb.getInt(poolStart + 20)
        // Bit 8 of the pool flags marks UTF-8 storage; when it is clear, entries are UTF-16LE.
        val isUtf8 = flags and (1 shl 8) != 0
        var matches = 0
        for (i in 0 until stringCount) {
            // Each offsets-table entry is 4 bytes, relative to the strings data, so entry i lives
            // at poolStart + stringsStart + offset[i].
            val strAbs = poolStart + stringsStart + bb.getInt(poolStart + poolHeaderSize + i * 4)
            if (readString(out, strAbs, isUtf8) == PLACEHOLDER) {
                writeString(out, strAbs, isUtf8, value)
                matches++
            }
        }
        // Every pool entry is scanned so that a duplicate placeholder is detected, not just the
        // first hit.
        check(matches == 1) {
            "template_resources.arsc has ${"no" .takeIf { matches == 0 } ?: matches} google_app_id placeholder(s) — regenerate the template snapshot (template res/values/growth_google_app_id.xml)."
        }
        return out
    }

    /** Patches [pb] (the proto resources.pb in the bundle) so the single
     *  length-prefixed string equal to the placeholder becomes [value].
     *  Zero or more than one occurrence of the literal throws. Enclosing
     *  field lengths are rewritten bottom-up so the length prefixes stay
     *  correct even when [value] is longer. */
    fun patchResourcesPb(pb: ByteArray, value: String): ByteArray {
        // The placeholder is ASCII, so its UTF-8 form is exactly 87 bytes.
        val ph = PLACEHOLDER.toByteArray(Charsets.UTF_8)
        val first = indexOf(pb, ph, 0)
        // The second search starts at first + 1, so an overlapping repeat also counts as a second
        // occurrence.
        check(first >= 0 && indexOf(pb, ph, first + 1) < 0) {
            "template_bundle/base/resources.pb has ${
                if (first < 0) "no" else "more than one"
            } google_app_id placeholder — regenerate the template snapshot."
        }
        // The id is spliced in as UTF-8, and its length may differ from the placeholder's; the
        // enclosing length prefixes absorb the change.
        return replaceStringField(pb, 0, pb.size, first, ph.size, value.toByteArray(Charsets.UTF_8))
            ?: error("resources.pb: the google_app_id placeholder is not a whole protobuf string field")
    }

    /**
     * Re-encodes the protobuf message bytes at [start, end) with the span
     * [tgtPos, tgtPos+tgtLen) replaced by [newBytes]. Bottom-up: a child
     * field enclosing the target is rewritten first, then its length
     * prefix. null on any parse surprise.
     */
    private fun replaceStringField(
        b: ByteArray, start: Int, end: Int, tgtPos: Int, tgtLen: Int, newBytes: ByteArray,
    ): ByteArray? {
        val out = ByteArrayOutputStream(end - start + newBytes.size)
        var p = start
        var copied = start
        // Bytes from copied up to upTo are passed through verbatim, so unchanged fields keep their
        // original encoding.
        fun flush(upTo: Int) { out.write(b, copied, upTo - copied); copied = upTo }
        while (p < end) {
            val tag = readVarint(b, p) ?: return null
            p = tag.second
            // The low 3 bits of the tag are the wire type: 0 varint, 1 fixed64, 2
            // length-delimited, 5 fixed32. Groups (3, 4) and unknown types return null.
            when ((tag.first and 7).toInt()) {
                0 -> { p = (readVarint(b, p) ?: return null).second; flush(p) }
                1 -> { p += 8; flush(p) }
                2 -> {
                    val lenV = readVarint(b, p) ?: return null
                    val lenPos = p
                    val len = lenV.first.toInt()
                    val bodyStart = lenV.second
                    val bodyEnd = bodyStart + len
                    if (bodyEnd > end) return null
                    // A zero-length target has no byte inside the body, so it matches a field
                    // whose body starts exactly at tgtPos.
                    val contains = (tgtPos in bodyStart until bodyEnd) ||
                        (tgtLen == 0 && tgtPos == bodyStart)
                    if (contains) {
                        // An exact span match swaps the string body. Otherwise the body is parsed
                        // as a nested message, and if that parse fails the whole call returns
                        // null.
                        val replaced = if (bodyStart == tgtPos && bodyEnd == tgtPos + tgtLen) newBytes
                            else replaceStringField(b, bodyStart, bodyEnd, tgtPos, tgtLen, newBytes)
                                ?: return null
                        // The tag is copied but the old length varint is dropped, because a new
                        // one sized to replaced is written next.
                        flush(lenPos)
                        out.write(encodeVarint(replaced.size.toLong()))
                        out.write(replaced)
                    } else {
                        p = bodyEnd
                        flush(p)
                        continue
                    }
                    p = bodyEnd
                    // The old body is skipped. Moving copied past it keeps a later flush from
                    // copying it again.
                    copied = bodyEnd
                }
                5 -> { p += 4; flush(p) }
                else -> return null
            }
        }
        // A fixed-width field that runs past end leaves p beyond end and is rejected here.
        if (p != end) return null
        return out.toByteArray()
    }

    private fun encodeVarint(v: Long): ByteArray {
        val o = ByteArrayOutputStream()
        var x = v
        // This writes 7 bits per byte, low group first, with the high bit set on every byte but
        // the last; for example 300 encodes as 0xAC 0x02.
        while (x and 0x7FL.inv() != 0L) { o.write(((x and 0x7F) or 0x80).toInt()); x = x ushr 7 }
        o.write(x.toInt()); return o.toByteArray()
    }

    private fun indexOf(h: ByteArray, n: ByteArray, from: Int): Int {
        // When n is longer than h the range is empty and -1 is returned.
        for (i in from..(h.size - n.size)) {
            var ok = true
            for (j in n.indices) if (h[i + j] != n[j]) { ok = false; break }
            if (ok) return i
        }
        return -1
    }

    /**
     * This returns the value and the position just after it. It returns null when the input ends
     * mid-varint or when no terminating byte appears within 64 bits of shift.
     */
    private fun readVarint(b: ByteArray, pos: Int): Pair<Long, Int>? {
        var result = 0L; var shift = 0; var p = pos
        while (p < b.size && shift < 64) {
            val byte = b[p].toInt() and 0xFF
            result = result or ((byte and 0x7F).toLong() shl shift)
            p++
            if (byte and 0x80 == 0) return result to p
            shift += 7
        }
        return null
    }

    private fun readString(b: ByteArray, at: Int, utf8: Boolean): String? = runCatching {
        if (utf8) {
            var p = at
            // A set high bit means the UTF-16 length takes two bytes. That length is skipped,
            // because only the byte length is needed to decode.
            if (b[p].toInt() and 0x80 != 0) p += 2 else p += 1    // skip utf16 length
            var u8: Int = b[p].toInt() and 0xFF
            if (b[p].toInt() and 0x80 != 0) {
                // A two-byte UTF-8 length takes 15 bits; for example 0x81 0x02 gives (1 shl 8) or
                // 2 = 258.
                u8 = ((b[p].toInt() and 0x7F) shl 8) or (b[p + 1].toInt() and 0xFF)
                p += 2
            } else p += 1
            String(b, p, u8, Charsets.UTF_8)
        } else {
            val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            val raw = bb.getShort(at).toInt() and 0xFFFF
            var len = raw
            var dataAt = at + 2
            // A set high bit on the first 16-bit unit means a 31-bit char count split across two
            // units, with data starting 4 bytes in.
            if (raw and 0x8000 != 0) { len = ((raw and 0x7FFF) shl 16) or (bb.getShort(dataAt).toInt() and 0xFFFF); dataAt = at + 4 }
            String(b, dataAt, len * 2, Charsets.UTF_16LE)
        }
    }.getOrNull()

    /** Overwrites the string entry at [at] in place with [value]. UTF-8
     *  entries get single-byte utf16/utf8 lengths, UTF-16 entries a 16-bit
     *  length; both are followed by a terminator. */
    private fun writeString(b: ByteArray, at: Int, utf8: Boolean, value: String) {
        if (utf8) {
            val valBytes = value.toByteArray(Charsets.UTF_8)
            // Only single-byte lengths are written, so both counts must stay below 0x80.
            check(value.length < 0x80 && valBytes.size < 0x80) // utf16Len and utf8Len must each be single-byte
            b[at] = value.length.toByte()
            b[at + 1] = valBytes.size.toByte()
            val dataAt = at + 2
            valBytes.copyInto(b, dataAt)
            b[dataAt + valBytes.size] = 0   // terminator
        } else {
            val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            bb.putShort(at, value.length.toShort())
            // Chars are stored as UTF-16LE code units at 2 bytes each after the 2-byte length,
            // followed by a 16-bit zero terminator.
            for (i in value.indices) bb.putChar(at + 2 + i * 2, value[i])
            bb.putShort(at + 2 + value.length * 2, 0)
        }
    }

    /**
     * Returns the app's Firebase App ID as found under this build's
     * package in the uploaded google-services.json. Throws
     * IllegalStateException when Firebase is enabled but no valid id
     * exists, or when the id does not fit the placeholder slot. Returns ""
     * when Firebase is off.
     */
    fun resolveFirebaseAppId(config: ApkConfig): String {
        val g = GrowthSettings.growthFrom(config)
        // An empty id means Firebase is off.
        if (!g.isFirebaseEnabled) return ""
        val id = g.googleAppId.orEmpty().trim()
        if (!GrowthSettings.isValidFirebaseAppId(id)) {
            throw IllegalStateException(
                "Firebase Analytics is on but no Firebase app id was found for ${config.packageName} " +
                    "in the uploaded google-services.json — the app would ship with analytics silently off."
            )
        }
        // The resources.arsc entry is overwritten in place, so the id must fit the placeholder.
        if (id.length > PLACEHOLDER.length) {
            throw IllegalStateException(
                "Firebase app id is longer than the reserved slot: $id"
            )
        }
        return id
    }
}
