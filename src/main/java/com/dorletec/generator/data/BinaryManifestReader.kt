/*
 * Parses Android binary XML, such as a compiled AndroidManifest, into a tree of Element nodes that
 * callers query by tag and attribute. parse walks the chunks in file order: the string pool and
 * resource map chunks fill lookup tables, start-element chunks build Elements and push them on a
 * stack, and end-element chunks pop them. Attribute names and values are resolved against whatever
 * tables have been read so far, so those chunks must come before the elements. Malformed bounds
 * raise ParseException.
 */
package com.dorletec.generator.data

import java.nio.ByteBuffer
import java.nio.ByteOrder

object BinaryManifestReader {
    // Standard Android Resource IDs for important attributes
    private val ANDROID_ATTRS = mapOf(
        android.R.attr.theme to "theme",
        android.R.attr.label to "label",
        android.R.attr.icon to "icon",
        android.R.attr.name to "name",
        android.R.attr.permission to "permission",
        android.R.attr.protectionLevel to "protectionLevel",
        android.R.attr.enabled to "enabled",
        android.R.attr.exported to "exported",
        android.R.attr.authorities to "authorities",
        android.R.attr.launchMode to "launchMode",
        android.R.attr.screenOrientation to "screenOrientation",
        android.R.attr.configChanges to "configChanges",
        android.R.attr.value to "value",
        android.R.attr.resource to "resource",
        android.R.attr.mimeType to "mimeType",
        android.R.attr.scheme to "scheme",
        android.R.attr.host to "host",
        android.R.attr.port to "port",
        android.R.attr.path to "path",
        android.R.attr.pathPrefix to "pathPrefix",
        android.R.attr.pathPattern to "pathPattern",
        android.R.attr.minSdkVersion to "minSdkVersion",
        android.R.attr.versionCode to "versionCode",
        android.R.attr.versionName to "versionName",
        android.R.attr.targetSdkVersion to "targetSdkVersion",
        android.R.attr.maxSdkVersion to "maxSdkVersion",
        android.R.attr.required to "required",
        android.R.attr.supportsPictureInPicture to "supportsPictureInPicture",
        android.R.attr.autoVerify to "autoVerify",
        android.R.attr.roundIcon to "roundIcon",
        android.R.attr.usesPermissionFlags to "usesPermissionFlags",
        android.R.attr.hardwareAccelerated to "hardwareAccelerated",
        android.R.attr.glEsVersion to "glEsVersion"
    )

    /**
     * Attributes are keyed by their resolved name, and children keep document order.
     */
    class Element(
        private val name: String,
        val attrs: Map<String, Any?>,
        val children: MutableList<Element> = ArrayList()
    ) {
        fun getStringAttr(attr: String): String? = attrs[attr]?.toString()
        // A String converts only if it is a whole integer, so "42" gives 42 and "4x" gives null;
        // true gives 1.
        fun getIntAttr(attr: String): Int? = when (val v = attrs[attr]) {
            is Int -> v
            is String -> v.toIntOrNull()
            is Boolean -> if (v) 1 else 0
            else -> null
        }
        // Strings must be exactly "true" or "false" to convert; an Int 0 gives false and any other
        // Int gives true.
        fun getBooleanAttr(attr: String): Boolean? = when (val v = attrs[attr]) {
            is Boolean -> v
            is Int -> v != 0
            is String -> v.toBooleanStrictOrNull()
            else -> null
        }
        // Depth-first and pre-order, covering all descendants but never the element itself.
        fun findAllByTag(tag: String): List<Element> {
            val result = mutableListOf<Element>()
            collectByTag(tag, result, this)
            return result
        }

        private fun collectByTag(tag: String, list: MutableList<Element>, parent: Element) {
            for (child in parent.children) {
                if (child.name == tag) list.add(child)
                collectByTag(tag, list, child)
            }
        }
        // Direct children only; returns the first match.
        fun findChild(tag: String): Element? = children.find { it.name == tag }
    }

    class ParseException(message: String) : Exception(message)

    @Throws(ParseException::class)
    fun parse(bytes: ByteArray): Element {
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        /**
         * The check runs before any read, so getShort(2) cannot run past a short array.
         */
        if (bytes.size < 8) throw ParseException("manifest too short")

        /**
         * The outer chunk must have type 0x0003, the binary XML file type.
         */
        val magic = buf.getShort(0).toInt() and 0xFFFF
        if (magic != 0x0003) throw ParseException("not a binary XML manifest")

        var stringPool = listOf<String>()
        var resourceIds = IntArray(0)
        val root = Element("#document", emptyMap())
        val stack = ArrayDeque<Element>().apply { addLast(root) }

        /**
         * Starting after the outer header makes the first iteration read the first inner chunk.
         */
        var offset = (buf.getShort(2).toInt() and 0xFFFF)
        
        while (offset + 8 <= bytes.size) {
            val type = buf.getShort(offset).toInt() and 0xFFFF
            val headerSize = buf.getShort(offset + 2).toInt() and 0xFFFF
            val chunkSize = buf.getInt(offset + 4)
            
            // A chunk size of zero or less would never move the offset forward, so parsing stops.
            if (chunkSize <= 0) break
            val currentChunkEnd = offset + chunkSize
            // A truncated chunk ends parsing, and the elements read so far are kept.
            if (currentChunkEnd > bytes.size) break

            when (type) {
                0x0001 -> {
                    stringPool = readStringPool(buf, offset)
                }
                0x0180 -> {
                    // For example, chunkSize 24 and headerSize 8 leave 16 bytes, which is 4 ids.
                    // Entry i is the resource id for string-pool index i.
                    val resourceMapSize = chunkSize - headerSize
                    val count = (resourceMapSize / 4).coerceAtLeast(0)
                    resourceIds = IntArray(count)
                    for (i in 0 until count) {
                        resourceIds[i] = buf.getInt(offset + headerSize + (i * 4))
                    }
                }
                0x0102 -> {
                    val base = offset + headerSize
                    // The 14 bytes cover the fields up to attrCount at base+12..13.
                    checkRange(base.toLong(), 14, currentChunkEnd.toLong())
                    val nameIdx = buf.getInt(base + 4)
                    val attrStart = buf.getShort(base + 8).toInt() and 0xFFFF
                    val attrSize = buf.getShort(base + 10).toInt() and 0xFFFF
                    val attrCount = buf.getShort(base + 12).toInt() and 0xFFFF
                    
                    val attrs = mutableMapOf<String, Any?>()
                    for (i in 0 until attrCount) {
                        // For example, attrStart 20, attrSize 20 and i=2 give base+60. Each
                        // attribute needs 20 bytes because its typed data ends at ab+20.
                        val ab = base + attrStart + (i * attrSize)
                        checkRange(ab.toLong(), 20, currentChunkEnd.toLong())
                        val attrNameIdx = buf.getInt(ab + 4)
                        val rawVal = buf.getInt(ab + 8)
                        // The byte at ab+15 is the value's data type, and ab+16 holds its data.
                        val valData = buf.get(ab + 15).toInt() and 0xFF
                        val valInt = buf.getInt(ab + 16)
                        
                        var actualAttrName = stringPool.getOrNull(attrNameIdx) ?: ""
                        // If the pool gives no name, the resource id at the same index is mapped
                        // through ANDROID_ATTRS.
                        if (actualAttrName.isEmpty() && attrNameIdx >= 0 && attrNameIdx < resourceIds.size) {
                            actualAttrName = ANDROID_ATTRS[resourceIds[attrNameIdx]] ?: ""
                        }
                        if (actualAttrName.isEmpty() && attrNameIdx >= 0 && attrNameIdx < resourceIds.size) {
                            // If the id is not mapped, it becomes a hex name; for example, id
                            // 0x7f010000 gives "0x7f010000". Names that stay empty all share the
                            // key "", so the last one wins.
                            actualAttrName = "0x%08x".format(resourceIds[attrNameIdx])
                        }
                        
                        val value: Any? = when (valData) {
                            // String data indexes the pool; if that index is out of range, the raw
                            // value index is tried.
                            0x03 -> stringPool.getOrNull(valInt) ?: stringPool.getOrNull(rawVal)
                            0x10, 0x11 -> valInt
                            0x12 -> (valInt != 0)
                            // A reference such as 0x7f020001 becomes "@0x7f020001".
                            0x01 -> "@0x%08x".format(valInt)
                            0x1c, 0x1d, 0x1e, 0x1f -> "#%08x".format(valInt)
                            else -> if (rawVal >= 0) stringPool.getOrNull(rawVal) else valInt
                        }
                        attrs[actualAttrName] = value
                    }
                    
                    val element = Element(stringPool.getOrNull(nameIdx) ?: "", attrs)
                    // The element is added to the current parent before it is pushed, so the start
                    // chunks that follow nest under it.
                    stack.last().children.add(element)
                    stack.addLast(element)
                }
                0x0103 -> {
                    // The document root is never popped, so unmatched end chunks are ignored.
                    if (stack.size > 1) stack.removeLast()
                }
            }
            offset = currentChunkEnd
        }
        /**
         * Only the first top-level element is returned.
         */
        return root.children.firstOrNull() ?: throw ParseException("manifest has no root element")
    }

    /**
     * The arithmetic is done in Long, so pos + length cannot overflow Int.
     */
    private fun checkRange(pos: Long, length: Long, end: Long) {
        if (pos < 0 || length < 0 || pos + length > end) {
            throw ParseException("malformed manifest chunk")
        }
    }

    /**
     * Offsets follow the string pool header layout: count at +8, flags at +16 and stringsStart at
     * +20. Bit 0x100 of flags selects UTF-8. Reads use the buffer's byte order, so callers must
     * pass a little-endian buffer, as parse does.
     */
    fun readStringPool(buf: ByteBuffer, start: Int): List<String> {
        checkRange(start.toLong(), 8, buf.limit().toLong())
        val headerSize = buf.getShort(start + 2).toInt() and 0xFFFF
        // A declared size that runs past the buffer is clipped to its limit.
        val chunkEnd = minOf(start.toLong() + buf.getInt(start + 4), buf.limit().toLong())
        checkRange(start.toLong(), 28, chunkEnd)
        val count = buf.getInt(start + 8)
        val flags = buf.getInt(start + 16)
        val stringsStart = buf.getInt(start + 20)
        val isUtf8 = (flags and 0x100) != 0
        if (count < 0) throw ParseException("malformed manifest chunk")
        // The offset table starts right after the header and holds one 4-byte entry per string.
        checkRange(start.toLong() + headerSize, count.toLong() * 4, chunkEnd)
        
        val result = ArrayList<String>(count)
        
        for (index in 0 until count) {
            // Each offset is relative to the string data; for example, start 8, stringsStart 100
            // and offset 12 give pos 120.
            val pos = start.toLong() + stringsStart + buf.getInt(start + headerSize + (index * 4))
            checkRange(pos, 1, chunkEnd)
            var p = pos.toInt()
            if (isUtf8) {
                // Skip UTF-16 length indicator (1 or 2 bytes)
                if ((buf.get(p).toInt() and 0x80) != 0) {
                    p += 2
                } else {
                    p += 1
                }
                checkRange(p.toLong(), 1, chunkEnd)
                // Read UTF-8 length indicator (1 or 2 bytes)
                var len = buf.get(p).toInt() and 0xFF
                if ((len and 0x80) != 0) {
                    checkRange(p.toLong(), 2, chunkEnd)
                    // For example, bytes 0x81 0x05 give (0x01 shl 8) or 0x05 = 261 bytes.
                    len = ((len and 0x7F) shl 8) or (buf.get(p + 1).toInt() and 0xFF)
                    p += 2
                } else {
                    p += 1
                }
                checkRange(p.toLong(), len.toLong(), chunkEnd)
                val arr = ByteArray(len)
                for (i in 0 until len) arr[i] = buf.get(p + i)
                result.add(String(arr, Charsets.UTF_8))
            } else {
                // Read UTF-16 length indicator (2 or 4 bytes)
                checkRange(p.toLong(), 2, chunkEnd)
                var len = buf.getShort(p).toInt() and 0xFFFF
                if ((len and 0x8000) != 0) {
                    checkRange(p.toLong(), 4, chunkEnd)
                    // For example, 0x8001 followed by 0x0002 gives (1 shl 16) or 2 = 65538 units.
                    len = ((len and 0x7FFF) shl 16) or (buf.getShort(p + 2).toInt() and 0xFFFF)
                    p += 4
                } else {
                    p += 2
                }
                checkRange(p.toLong(), len.toLong() * 2, chunkEnd)
                val chars = CharArray(len)
                // Reads len UTF-16 code units, two bytes each.
                for (i in 0 until len) chars[i] = buf.getChar(p + i * 2)
                result.add(String(chars))
            }
        }
        return result
    }
}
