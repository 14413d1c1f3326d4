package app.core

import okio.Buffer
import java.security.MessageDigest
import javax.crypto.Mac
import kotlin.jvm.JvmStatic

/**
 * Only the digest constructors are present, so mac stays null and every hash and update goes
 * through digest.
 */
class DigestSink : ForwardingSink, Sink {
    private val digest: MessageDigest?
    private val mac: Mac?

    constructor(sink: Sink, digest: MessageDigest) : super(sink) {
        this.digest = digest
        this.mac = null
    }

    constructor(sink: Sink, algorithm: String) : this(sink, MessageDigest.getInstance(algorithm))

    /**
     * Returns the bytes of the digested data.
     */
    fun hash(): ByteString {
        // MessageDigest.digest() resets its state, so a second call covers only bytes written
        // after the first call.
        return ByteString((if (digest != null) digest!!.digest() else mac!!.doFinal())!!)
    }

    override fun write(source: Buffer, byteCount: Long) {
        SnippetLocator.checkOffsetAndCount(source.size, 0, byteCount)

        var bytesRemaining = byteCount
        var head: BufferSegment = source.head!!
        while (bytesRemaining > 0L) {
            // Hashes at most the readable bytes of one segment per step. For example, byteCount 10
            // over segments with 6 and 8 readable bytes hashes 6, then 4.
            val toHash = minOf(bytesRemaining, (head.limit - head.pos).toLong()).toInt()
            if (digest != null) {
                digest!!.update(head.data, head.pos, toHash)
            } else {
                mac!!.update(head.data, head.pos, toHash)
            }
            bytesRemaining -= toHash.toLong()
            head = head.next!!
        }

        // Forwarded only after hashing. The loop reads segment data without moving pos, so the
        // same bytes are still there to forward.
        super.write(source, byteCount)
    }

    companion object Factory {
        /**
         * The returned sink will consume all the data written to it and forward it to `sink`, while
         * also calculating a running SHA-256 digest over all the observed data.
         */
        @JvmStatic
        fun create(sink: Sink): DigestSink {
            return DigestSink(sink, "SHA-256")
        }
    }
}
