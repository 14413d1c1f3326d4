/*
 * The caller owns the CRC32 and the LongRef, so it can read the checksum and the byte count once
 * writing ends. Both write overloads update them before the bytes reach the file.
 */
package com.dorletec.generator

import java.io.FileOutputStream
import java.io.OutputStream
import java.util.zip.CRC32
import kotlin.jvm.internal.Ref

/** Forwards writes to [stream] while updating a CRC32 and a byte count. */
internal class CrcCountingOutputStream(
    private val crc: CRC32,
    private val counter: Ref.LongRef,
    private val stream: FileOutputStream,
) : OutputStream() {

    override fun write(b: Int) {
        crc.update(b)
        counter.element++
        stream.write(b)
    }

    /**
     * Only the slice from off to off+len is counted, so write(buf, 2, 3) adds 3.
     */
    override fun write(b: ByteArray, off: Int, len: Int) {
        crc.update(b, off, len)
        counter.element += len
        stream.write(b, off, len)
    }
}
