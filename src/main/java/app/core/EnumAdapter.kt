package app.core

import kotlin.reflect.KClass

/**
 * Values travel as varints; encodedSize must match the bytes encode writes.
 */
abstract class EnumAdapter<E : WireEnum> constructor(
  type: KClass<E>,
  syntax: Syntax,
  identity: E?,
) : ProtoAdapter<E>(FieldEncoding.VARINT, type, null, syntax, identity) {
  constructor(type: Class<E>, syntax: Syntax, identity: E?) : this(type.kotlin, syntax,
      identity)

  override fun decode(reader: ProtoReader): E {
    val value = reader.readVarint32()
    // An unknown wire value throws rather than decoding to null.
    return fromWireValue(value) ?: throw ProtoAdapter.EnumConstantNotFoundException(value, typeName())
  }

  override fun decode(reader: ProtoReaderSized): E {
    val value: Int = reader.readVarint32()
    return fromWireValue(value) ?: throw ProtoAdapter.EnumConstantNotFoundException(value, typeName())
  }

  override fun encode(writer: ProtoWriter, value: E) {
    writer.writeVarint32(value.value)
  }

  override fun encode(writer: ProtoWriterSized, value: E) {
    writer.writeVarint32(value.value)
  }

  override fun encodedSize(value: E): Int {
    return ProtoWriter.varint32Size(value.value)
  }

  /**
   * Return null for an unknown value so decode can report it.
   */
  abstract fun fromWireValue(value: Int): E?
}
