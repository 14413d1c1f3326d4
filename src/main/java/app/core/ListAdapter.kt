/*
 * Adapts a per-element Wire ProtoAdapter to a list, so a repeated field is written as one
 * length-delimited value holding its elements back to back. Element order is kept for both the
 * forward and the reverse writer, and the size sums the element sizes.
 */
package app.core
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ProtoReader32
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.FieldEncoding

import kotlin.reflect.KClass

/**
 * A Wire [ProtoAdapter] for a list of values.
 *
 * Each element is encoded with [originalAdapter]; decoding reads a single element
 * and wraps it in a list.
 */
class ListAdapter<E>(
  private val originalAdapter: ProtoAdapter<E>,
) : ProtoAdapter<List<E>>(
  FieldEncoding.LENGTH_DELIMITED,
  List::class as KClass<List<E>>,
  typeUrl = null,
  syntax = originalAdapter.syntax,
  identity = emptyList(),
  ) {
  override fun encode(
    writer: ProtoWriter,
    value: List<E>,
  ) {
    for (i in value.indices) {
      originalAdapter.encode(writer, value[i])
    }
  }

  override fun encode(
    writer: ReverseProtoWriter,
    value: List<E>,
  ) {
    // ReverseProtoWriter emits bytes from the end, so walking from the last index keeps list
    // order: for [a, b], b is written first and the output reads a then b.
    for (i in value.indices.reversed()) {
      originalAdapter.encode(writer, value[i])
    }
  }

  /**
   * Must match exactly what encode writes, because encodeWithTag writes this number as the length
   * prefix before the elements.
   */
  override fun encodedSize(value: List<E>): Int {
    var result = 0
    for (i in value.indices) {
      result += originalAdapter.encodedSize(value[i])
    }
    return result
  }

  override fun encodeWithTag(
    writer: ProtoWriter,
    tag: Int,
    value: List<E>?,
  ) {
    // Null or empty lists produce no tag and no zero-length prefix; encodedSizeWithTag returns 0
    // for the same cases so size and output agree.
    if (value != null && value.isNotEmpty()) {
      super.encodeWithTag(writer, tag, value)
    }
  }

  override fun encodeWithTag(
    writer: ReverseProtoWriter,
    tag: Int,
    value: List<E>?,
  ) {
    if (value != null && value.isNotEmpty()) {
      super.encodeWithTag(writer, tag, value)
    }
  }

  override fun encodedSizeWithTag(
    tag: Int,
    value: List<E>?,
  ): Int {
    return when {
      value == null -> 0
      value.isEmpty() -> 0
      else -> super.encodedSizeWithTag(tag, value)
    }
  }

  override fun decode(reader: ProtoReader): List<E> = listOf(originalAdapter.decode(reader))

  override fun decode(reader: ProtoReader32): List<E> = listOf(originalAdapter.decode(reader))

  // ProtoAdapter requires it of every adapter; a redacted packed field is empty.
  override fun redact(value: List<E>): List<E> = emptyList()
}
