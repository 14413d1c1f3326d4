package app.core
import com.squareup.wire.Syntax
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ProtoReader32
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.FieldEncoding

/**
 * Encodes fields of type [Float] to the protobuf type `float`.
 */
class FloatSerializer : ProtoAdapter<Float>(
    FieldEncoding.FIXED32, Float::class, null, Syntax.PROTO_2, 0.0f
) {
    override fun decode(reader: ProtoReader32): Float {
        // The value is read as its 32 raw IEEE 754 bits, so NaN and infinities round-trip.
        return Float.fromBits(reader.readFixed32())
    }

    override fun decode(reader: ProtoReader): Float {
        return Float.fromBits(reader.readFixed32())
    }

    override fun encode(writer: ProtoWriter, value: Float) {
        writer.writeFixed32(value.toBits())
    }

    override fun encode(writer: ReverseProtoWriter, value: Float) {
        writer.writeFixed32(value.toBits())
    }

    override fun encodedSize(value: Float): Int {
        // A fixed32 float always takes 4 bytes, whatever its value.
        return 4
    }

    // ProtoAdapter requires it of every adapter; a scalar has nothing to redact.
    override fun redact(value: Float): Float = throw UnsupportedOperationException()
}
