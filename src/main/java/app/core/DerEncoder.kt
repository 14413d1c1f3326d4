package app.core

import java.io.ByteArrayOutputStream
import java.math.BigInteger

/** Minimal ASN.1 DER encoding used for PKCS#7 signature blocks. */
object DerEncoder {
    fun encodeInteger(value: Int): ByteArray = encodeBigInteger(BigInteger.valueOf(value.toLong()))

    fun encodeBigInteger(value: BigInteger): ByteArray = encode(0x02, value.toByteArray())

    fun encodeNull(): ByteArray = byteArrayOf(0x05, 0x00)

    fun encodeOctetString(value: ByteArray): ByteArray = encode(0x04, value)

    fun encodeOid(oid: String): ByteArray {
        val parts = oid.split('.').map { it.toLong() }
        val body = ByteArrayOutputStream()
        body.write((parts[0] * 40 + parts[1]).toInt())
        for (part in parts.drop(2)) {
            val chunks = mutableListOf<Int>()
            var v = part
            do {
                chunks.add(0, (v and 0x7F).toInt())
                v = v shr 7
            } while (v > 0)
            chunks.forEachIndexed { i, c -> body.write(if (i < chunks.size - 1) c or 0x80 else c) }
        }
        return encode(0x06, body.toByteArray())
    }

    fun encodeSequence(items: Array<ByteArray>): ByteArray = encode(0x30, concat(items))

    fun encodeSet(items: Array<ByteArray>): ByteArray = encode(0x31, concat(items))

    /** Constructed context-specific tag [tag] around [content]. */
    fun encodeTagged(tag: Int, content: ByteArray): ByteArray = encode(0xA0 or tag, content)

    private fun concat(items: Array<ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        items.forEach { out.write(it) }
        return out.toByteArray()
    }

    private fun encode(tag: Int, content: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(tag)
        val len = content.size
        when {
            len < 0x80 -> out.write(len)
            len < 0x100 -> { out.write(0x81); out.write(len) }
            len < 0x10000 -> { out.write(0x82); out.write(len shr 8); out.write(len and 0xFF) }
            else -> { out.write(0x83); out.write(len shr 16); out.write((len shr 8) and 0xFF); out.write(len and 0xFF) }
        }
        out.write(content)
        return out.toByteArray()
    }
}
