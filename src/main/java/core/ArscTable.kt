/*
 * Parses a compiled resource table from a little-endian byte array once, in the constructor, into
 * a flat list of entries named "type/name". The init block walks the top-level chunks, keeps the
 * global string pool and hands each package chunk to readPackage. readPackage reads that package's
 * type-name and key-name pools and passes each type chunk to readType. readType resolves the
 * names, takes plain string values from the global pool, and builds each id. The global pool has
 * to be read first: a package chunk met before it sees an empty list and stores null values.
 * findId and listEntries then scan the list linearly.
 */
package core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Read-only view of a compiled resource table (resources.arsc): resolves resource ids by
 * "type/name" and lists the file paths an entry points at.
 */
class ArscTable(arsc: ByteArray) {
    /**
     * Every read below passes an absolute index, so the buffer's position never moves and chunks
     * can be visited in any order.
     */
    private val buf: ByteBuffer = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN)
    /**
     * Replaced each time a top-level string pool chunk is met. readType reads whatever list is
     * here at that moment.
     */
    private var globalStrings: List<String> = emptyList()

    /** One entry of one configuration: its id, "type/name", and its plain value (null for a bag). */
    private data class Entry(val id: Int, val key: String, val stringValue: String?)

    /**
     * Holds one element per entry per configuration, so the same name and id can appear many
     * times. findId takes the first match, and listEntries gathers all of them.
     */
    private val entries = mutableListOf<Entry>()

    init {
        // The u16 at offset 2 is the table header's size, so the first chunk starts right after
        // it. For example, a 12-byte header puts the first chunk at 12.
        val tableHeader = u16(2)
        var pos = tableHeader
        while (pos + 8 <= buf.limit()) {
            val type = u16(pos)
            val size = buf.getInt(pos + 4)
            // A zero or negative size would leave pos unchanged or move it backwards, so the walk
            // stops there.
            if (size <= 0) break
            when (type) {
                RES_STRING_POOL_TYPE -> globalStrings = readStringPool(pos)
                RES_TABLE_PACKAGE_TYPE -> readPackage(pos, size)
            }
            // Chunk types other than the two above are stepped over by their size.
            pos += size
        }
    }

    /** The id of [name] ("mipmap/ic_launcher"), or null when the table has no such entry. */
    fun findId(name: String): Int? = entries.firstOrNull { it.key == name }?.id

    /** The file paths ("res/mipmap-hdpi-v4/ic_launcher.png") the entry [name] has across configurations. */
    fun listEntries(name: String): List<String> =
        entries.filter { it.key == name }.mapNotNull { it.stringValue }.distinct()

    private fun readPackage(start: Int, size: Int) {
        val headerSize = u16(start + 2)
        val packageId = buf.getInt(start + 8)
        // The package header holds the id at +8, then a 256-byte name from +12, so the type-pool
        // offset is at +268 and the key-pool offset at +276. Both offsets are relative to the
        // package start.
        val typeStringsOffset = buf.getInt(start + 8 + 4 + 256)
        val keyStringsOffset = buf.getInt(start + 8 + 4 + 256 + 8)
        val typeNames = readStringPool(start + typeStringsOffset)
        val keyNames = readStringPool(start + keyStringsOffset)
        // Child chunks begin after the package header and must end within the package's own size.
        var pos = start + headerSize
        val end = start + size
        while (pos + 8 <= end) {
            val type = u16(pos)
            val chunkSize = buf.getInt(pos + 4)
            if (chunkSize <= 0) break
            // Only type chunks carry entries; other children are skipped by their size.
            if (type == RES_TABLE_TYPE_TYPE) readType(pos, packageId, typeNames, keyNames)
            pos += chunkSize
        }
    }

    private fun readType(start: Int, packageId: Int, typeNames: List<String>, keyNames: List<String>) {
        val headerSize = u16(start + 2)
        val typeId = buf.get(start + 8).toInt() and 0xFF
        val flags = buf.get(start + 9).toInt() and 0xFF
        val entryCount = buf.getInt(start + 12)
        // entriesStart is relative to the chunk start, like the offsets array that follows the
        // header.
        val entriesStart = buf.getInt(start + 16)
        val typeName = typeNames.getOrNull(typeId - 1) ?: return
        val offsetsAt = start + headerSize
        for (i in 0 until entryCount) {
            val index: Int
            val offset: Int
            when {
                // Sparse form: each 4-byte slot holds the entry index and then its offset divided
                // by 4. For example, a slot holding 5 and 3 gives index 5 at byte offset 12.
                flags and FLAG_SPARSE != 0 -> {
                    index = u16(offsetsAt + i * 4)
                    offset = u16(offsetsAt + i * 4 + 2) * 4
                }
                // 16-bit form: slot i holds the offset in 4-byte units, and 0xFFFF marks a missing
                // entry.
                flags and FLAG_OFFSET16 != 0 -> {
                    index = i
                    val raw = u16(offsetsAt + i * 2)
                    if (raw == 0xFFFF) continue
                    offset = raw * 4
                }
                else -> {
                    index = i
                    offset = buf.getInt(offsetsAt + i * 4)
                    if (offset == -1) continue
                }
            }
            val entryAt = start + entriesStart + offset
            // An entry header holds its size at +0, its flags at +2 and its key-pool index at +4.
            val entryFlags = u16(entryAt + 2)
            val key = keyNames.getOrNull(buf.getInt(entryAt + 4)) ?: continue
            val value = if (entryFlags and FLAG_COMPLEX == 0) {
                // The value follows the entry header. Its type byte is at +3 and its data word is
                // at +4.
                val valueAt = entryAt + u16(entryAt)
                val dataType = buf.get(valueAt + 3).toInt() and 0xFF
                // Only string-typed values are kept, as an index into the global pool; any other
                // type, or an index outside the pool, gives null.
                if (dataType == TYPE_STRING) globalStrings.getOrNull(buf.getInt(valueAt + 4)) else null
            } else {
                null
            }
            // Package, type and index are packed as 8, 8 and 16 bits. For example, package 0x7F,
            // type 2 and index 5 give 0x7F020005.
            val id = (packageId shl 24) or (typeId shl 16) or index
            entries += Entry(id, "$typeName/$key", value)
        }
    }

    /**
     * The pool header gives its size at +2, the string count at +8, the flags at +16 and the data
     * start at +20. Each offset in the array after the header is relative to that data start.
     */
    private fun readStringPool(start: Int): List<String> {
        val headerSize = u16(start + 2)
        val count = buf.getInt(start + 8)
        val flags = buf.getInt(start + 16)
        val stringsStart = buf.getInt(start + 20)
        val utf8 = flags and UTF8_FLAG != 0
        return (0 until count).map { i ->
            val at = start + stringsStart + buf.getInt(start + headerSize + i * 4)
            if (utf8) readUtf8(at) else readUtf16(at)
        }
    }

    private fun readUtf8(at: Int): String {
        var p = at
        // UTF-16 length first (one or two bytes), then the UTF-8 byte length.
        p += if (buf.get(p).toInt() and 0x80 != 0) 2 else 1
        // The byte length takes 7 bits, or 15 bits over two bytes when the high bit is set. For
        // example, 0x81 0x02 gives (1 shl 8) or 2 = 258 bytes.
        var len = buf.get(p).toInt() and 0xFF
        if (len and 0x80 != 0) {
            len = ((len and 0x7F) shl 8) or (buf.get(p + 1).toInt() and 0xFF)
            p += 2
        } else {
            p += 1
        }
        val bytes = ByteArray(len)
        // Bytes are copied one at a time through absolute gets so that the buffer's position stays
        // untouched.
        for (i in 0 until len) bytes[i] = buf.get(p + i)
        return String(bytes, Charsets.UTF_8)
    }

    private fun readUtf16(at: Int): String {
        var len = u16(at)
        var p = at + 2
        // With the high bit set, the length takes 31 bits over two units. For example, 0x8001
        // followed by 0x0000 gives 65536 chars.
        if (len and 0x8000 != 0) {
            len = ((len and 0x7FFF) shl 16) or u16(p)
            p += 2
        }
        // getChar follows the buffer's little-endian order.
        val chars = CharArray(len) { buf.getChar(p + it * 2) }
        return String(chars)
    }

    /**
     * The mask turns the signed short into 0..65535.
     */
    private fun u16(at: Int): Int = buf.getShort(at).toInt() and 0xFFFF

    private companion object {
        const val RES_STRING_POOL_TYPE = 0x0001
        const val RES_TABLE_PACKAGE_TYPE = 0x0200
        const val RES_TABLE_TYPE_TYPE = 0x0201
        const val UTF8_FLAG = 0x100
        const val FLAG_SPARSE = 0x01
        const val FLAG_OFFSET16 = 0x02
        const val FLAG_COMPLEX = 0x0001
        const val TYPE_STRING = 0x03
    }
}
