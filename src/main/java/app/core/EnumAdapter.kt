/*
 * Provides a base Wire adapter for enums sent as varints. Encoding writes the constant's integer
 * value, and decoding reads one back and asks the subclass, through fromWireValue, for the
 * matching constant.
 */
package app.core
import com.squareup.wire.WireEnum
import com.squareup.wire.Syntax
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ProtoReader32
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.FieldEncoding

import kotlin.reflect.KClass

abstract class EnumAdapter<E : WireEnum> constructor(
  type: KClass<E>,
  syntax: Syntax,
  identity: E?,
) : ProtoAdapter<E>(FieldEncoding.VARINT, type, null, syntax, identity) {
  constructor(type: Class<E>, syntax: Syntax, identity: E?) : this(type.kotlin, syntax,
      identity)

  override fun decode(reader: ProtoReader): E {
    val value = reader.readVarint32()
    // An integer with no matching constant fails the decode and reports the raw number, rather
    // than falling back to a default.
    return fromWireValue(value) ?: throw ProtoAdapter.EnumConstantNotFoundException(value, type)
  }

  override fun decode(reader: ProtoReader32): E {
    val value: Int = reader.readVarint32()
    return fromWireValue(value) ?: throw ProtoAdapter.EnumConstantNotFoundException(value, type)
  }

  override fun encode(writer: ProtoWriter, value: E) {
    writer.writeVarint32(value.value)
  }

  override fun encode(writer: ReverseProtoWriter, value: E) {
    writer.writeVarint32(value.value)
  }

  /**
   * The size is that of the same number written as a uint32 varint.
   */
  override fun encodedSize(value: E): Int {
    return ProtoAdapter.UINT32.encodedSize(value.value)
  }

  abstract fun fromWireValue(value: Int): E?
}
