package app.core

import okio.Buffer
import okio.ByteString
import okio.Source
import okio.Timeout
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer

/**
 * Sink that collects writes in [buffer] and passes them on to [sink].
 */
class BufferedOutput(sink: Sink) : BufferSink {
    @JvmField
    val sink: Sink = sink

    @JvmField
    val buffer: Buffer = Buffer()

    @JvmField
    var closed = false

    /**
     * Each write checks closed, appends to buffer and then calls emit, so bytes reach the sink
     * during the same call.
     */
    override fun writeDecimalLong(v: Long): BufferSink {
        if (!closed) {
            this.buffer.writeDecimalLong(v)
            return emit()
        }
        throw IllegalStateException("closed")
    }

    override fun emit(): BufferSink {
        if (closed) {
            throw IllegalStateException("closed")
        }
        // Only pendingByteCount bytes are forwarded. When that is zero the sink is not called.
        val byteCount = buffer.pendingByteCount()
        if (byteCount > 0) {
            sink.write(buffer, byteCount)
        }
        return this
    }

    override fun writeHexInt(v: Int): BufferSink {
        if (!closed) {
            this.buffer.writeHexInt(v)
            return emit()
        }
        throw IllegalStateException("closed")
    }

    override fun writeUtf8(string: String): BufferSink {
        if (closed) {
            throw IllegalStateException("closed")
        }
        buffer.writeUtf8(string)
        return emit()
    }

    /**
     * Reads at most 8192 bytes per pass until read returns -1, emitting after each chunk. An empty
     * source returns 0.
     */
    override fun writeAllFrom(source: Source): Long {
        var totalBytesRead = 0L
        while (true) {
            val readCount = source.read(buffer, 8192L)
            if (readCount == -1L) {
                return totalBytesRead
            }
            totalBytesRead += readCount
            emit()
        }
    }

    override fun writeLongLe(v: Long): BufferSink {
        if (!closed) {
            this.buffer.writeLongLe(v)
            return emit()
        }
        throw IllegalStateException("closed")
    }

    override fun writeUtf8Range(string: String, beginIndex: Int, endIndex: Int): BufferSink {
        if (!closed) {
            this.buffer.writeUtf8Range(string, beginIndex, endIndex)
            return emit()
        }
        throw IllegalStateException("closed")
    }

    override fun write(source: Buffer, byteCount: Long) {
        if (closed) {
            throw IllegalStateException("closed")
        }
        buffer.write(source, byteCount)
        emit()
    }

    /**
     * Writes any remaining bytes, then closes the sink even if that write failed. If both fail,
     * the write failure is the one thrown.
     */
    override fun close() {
        if (closed) return
        var thrown: Throwable? = null
        try {
            if (buffer.size() > 0) {
                sink.write(buffer, buffer.size())
            }
        } catch (t: Throwable) {
            thrown = t
        }
        try {
            sink.close()
        } catch (t: Throwable) {
            if (thrown == null) {
                thrown = t
            }
        }
        // Set before rethrowing, so a second close returns at once and does not retry.
        closed = true
        if (thrown != null) {
            throw thrown!!
        }
    }

    override fun writeByteString(byteString: ByteString): BufferSink {
        if (closed) {
            throw IllegalStateException("closed")
        }
        buffer.writeByteString(byteString)
        return emit()
    }

    override fun timeout(): Timeout {
        return sink.timeout()
    }

    override fun emitCompleteSegments(): BufferSink {
        if (closed) {
            throw IllegalStateException("closed")
        }
        // Unlike emit, this forwards the whole buffer size.
        val completeSegmentByteCount = buffer.size()
        if (completeSegmentByteCount > 0) {
            sink.write(buffer, completeSegmentByteCount)
        }
        return this
    }

    /**
     * The buffered bytes go out before the sink is flushed, so flush covers them.
     */
    override fun flush() {
        if (closed) {
            throw IllegalStateException("closed")
        }
        if (buffer.size() > 0) {
            sink.write(buffer, buffer.size())
        }
        sink.flush()
    }

    /**
     * Bytes written straight into this buffer reach the sink only at the next emit, flush or
     * close.
     */
    override fun buffer2(): Buffer {
        return buffer
    }

    override fun isOpen(): Boolean {
        return !closed
    }

    override fun outputStream2(): OutputStream {
        return object : OutputStream() {
            override fun close() {
                this@BufferedOutput.close()
            }

            override fun flush() {
                // Flushing a closed stream does nothing, whereas BufferedOutput.flush throws.
                if (!closed) {
                    this@BufferedOutput.flush()
                }
            }

            override fun toString(): String {
                return "${this@BufferedOutput}.outputStream()"
            }

            override fun write(b: Int) {
                // Reports a closed stream as IOException, as OutputStream callers expect, instead
                // of IllegalStateException.
                if (closed) {
                    throw IOException("closed")
                }
                // Keeps the low 8 bits, so write(0x1FF) stores byte 0xFF.
                buffer.writeByte(b.toByte().toInt())
                emit()
            }

            override fun write(data: ByteArray, offset: Int, byteCount: Int) {
                if (closed) {
                    throw IOException("closed")
                }
                buffer.write(data, offset, byteCount)
                emit()
            }
        }
    }

    override fun toString(): String {
        return "buffer($sink)"
    }

    override fun writeUtf8CodePoint(codePoint: Int): BufferSink {
        if (closed) {
            throw IllegalStateException("closed")
        }
        buffer.writeUtf8CodePoint(codePoint)
        return emit()
    }

    override fun write(source: ByteBuffer): Int {
        if (closed) {
            throw IllegalStateException("closed")
        }
        val extraByteCount = buffer.write(source)
        emit()
        return extraByteCount
    }

    override fun writeByte(b: Int): BufferSink {
        if (!closed) {
            this.buffer.writeByte(b)
            return emit()
        }
        throw IllegalStateException("closed")
    }

    override fun writeInt(v: Int): BufferSink {
        if (closed) {
            throw IllegalStateException("closed")
        }
        buffer.writeInt(v)
        return emit()
    }

    override fun writeShort(s: Int): BufferSink {
        if (closed) {
            throw IllegalStateException("closed")
        }
        buffer.writeShort(s)
        return emit()
    }

    override fun writeLong(v: Long): BufferSink {
        if (closed) {
            throw IllegalStateException("closed")
        }
        buffer.writeLong(v)
        return emit()
    }

    override fun write(source: ByteArray): BufferSink {
        if (closed) {
            throw IllegalStateException("closed")
        }
        buffer.write(source)
        return emit()
    }

    override fun write(source: ByteArray, offset: Int, byteCount: Int): BufferSink {
        if (closed) {
            throw IllegalStateException("closed")
        }
        buffer.write(source, offset, byteCount)
        return emit()
    }
}
