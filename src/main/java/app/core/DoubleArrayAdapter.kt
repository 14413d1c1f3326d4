/*
 * Wire adapter that writes a DoubleArray as one length-delimited field of packed doubles and reads
 * it back. Encoding and sizing go through elementAdapter for each value, while decoding and the
 * reverse writer handle raw fixed64 bits directly. The tagged overloads skip null or empty arrays,
 * so such a field is never written and sizes to zero.
 */
package app.core

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoReader32
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter

class DoubleArrayAdapter(originalAdapter: ProtoAdapter<Double>) :
  ProtoAdapter<DoubleArray>(FieldEncoding.LENGTH_DELIMITED, DoubleArray::class, null, originalAdapter.syntax, DoubleArray(0)) {
  @JvmField
  val elementAdapter: ProtoAdapter<Double> = originalAdapter

  /**
   * Each call reads one fixed64 value and yields a one-element array.
   */
  override fun decode(reader: ProtoReader) = doubleArrayOf(java.lang.Double.longBitsToDouble(reader.readFixed64()))

  override fun decode(reader: ProtoReader32) = doubleArrayOf(java.lang.Double.longBitsToDouble(reader.readFixed64()))

  override fun encode(writer: ProtoWriter, value: DoubleArray) {
    for (item in value) { elementAdapter.encode(writer, item) }
  }
  override fun encode(writer: ReverseProtoWriter, value: DoubleArray) {
    // ReverseProtoWriter fills its output back to front, so starting at the last index keeps the
    // elements in order.
    var i = value.size - 1
    while (i >= 0) { writer.writeFixed64(java.lang.Double.doubleToLongBits(value[i])); i-- }
  }

  override fun encodeWithTag(writer: ProtoWriter, tag: Int, value: DoubleArray?) {
    if (value == null || value.isEmpty()) return
    super.encodeWithTag(writer, tag, value)
  }

  override fun encodeWithTag(writer: ReverseProtoWriter, tag: Int, value: DoubleArray?) {
    if (value == null || value.isEmpty()) return
    super.encodeWithTag(writer, tag, value)
  }

  /**
   * Payload only, e.g. two 8-byte doubles give 16; encodedSizeWithTag adds the tag and length
   * prefix.
   */
  override fun encodedSize(value: DoubleArray): Int = value.sumOf { elementAdapter.encodedSize(it) }

  override fun encodedSizeWithTag(tag: Int, value: DoubleArray?): Int {
    if (value == null || value.isEmpty()) return 0
    return super.encodedSizeWithTag(tag, value)
  }

  // ProtoAdapter requires it of every adapter; a redacted packed field is empty.
  override fun redact(value: DoubleArray): DoubleArray = DoubleArray(0)
}
