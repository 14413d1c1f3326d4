/*
 * Declares a sink that is also a WritableByteChannel, with typed writes for raw bytes, integers,
 * UTF-8 text, code points and byte strings. Most write methods return the sink itself so calls can
 * be chained, while emit, emitCompleteSegments and flush are declared apart from the writes.
 */
package app.core
import okio.Source
import okio.ByteString
import okio.Buffer

import java.io.OutputStream
import java.nio.channels.WritableByteChannel

interface BufferSink : Sink, WritableByteChannel {

    fun writeDecimalLong(v: Long): BufferSink

    fun emit(): BufferSink

    fun writeHexInt(i: Int): BufferSink

    fun writeUtf8(string: String): BufferSink

    fun writeAllFrom(source: Source): Long

    fun writeLongLe(v: Long): BufferSink

    fun writeUtf8Range(string: String, beginIndex: Int, endIndex: Int): BufferSink

    fun writeByteString(byteString: ByteString): BufferSink

    fun emitCompleteSegments(): BufferSink

    override fun flush()

    fun buffer2(): Buffer

    fun outputStream2(): OutputStream

    fun writeUtf8CodePoint(codePoint: Int): BufferSink

    fun write(source: ByteArray): BufferSink

    fun write(source: ByteArray, offset: Int, byteCount: Int): BufferSink

    fun writeByte(b: Int): BufferSink

    fun writeInt(i: Int): BufferSink

    fun writeShort(s: Int): BufferSink

    fun writeLong(v: Long): BufferSink
}
