/*
 * Reference-counted positional reader over a file. Subclasses supply the size, offset reads and
 * the actual close. Each Source opened from the handle holds one reference. Closing the handle
 * only marks it closed while sources remain open, and whichever close comes last, of the handle or
 * of the final source, runs doClose. The shared lock guards closed and refCount.
 */
package app.core

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal abstract class FileHandle(val readWrite: Boolean) : Closeable {
  val lock: ReentrantLock = LockFactory.newReentrantLock()

  private var closed: Boolean = false

  private var refCount = 0

  @Throws(IOException::class)
  fun size(): Long {
    // Only the closed check runs under the lock; the size itself is read outside it.
    lock.withLock {
      check(!closed) { "closed" }
    }
    return sizeFromFile()
  }

  @Throws(IOException::class)
  protected abstract fun sizeFromFile(): Long

  @Throws(IOException::class)
  protected abstract fun readFromFile(
    fileOffset: Long,
    array: ByteArray,
    arrayOffset: Int,
    byteCount: Int
  ): Int

  protected abstract fun doClose()

  fun source(fileOffset: Long): Source {
    lock.withLock {
      check(!closed) { "closed" }
      // Each open source counts once, so close() defers doClose until that source is closed too.
      refCount++
    }

    return FileHandleSource(this, fileOffset)
  }

  fun read(fileOffset: Long, sink: Buffer2, byteCount: Long): Long {
    require(byteCount >= 0) { "byteCount < 0: $byteCount" }
    var pos = fileOffset
    val limit = fileOffset + byteCount

    while (pos < limit) {
      val tail = sink.writableSegment(1) // ensure that tail is writable
      // Each pass is capped by the free space in the sink's tail segment. A 10-byte request with 3
      // bytes free in the tail reads at most 3, and the next pass gets a fresh segment.
      val toRead = minOf(limit - pos, (Segment.SIZE - tail.limit).toLong()).toInt()
      val read = readFromFile(pos, tail.data, tail.limit, toRead)
      if (read == -1) {
        // We reached the end of the file before reading expected number of bytes.
        if (tail.pos == tail.limit) {
          // We allocated a tail to write, but ended up not writing any data to it. Release it.
          sink.head = tail.pop()
          SegmentPool.recycle(tail)
        }
        // Returns -1 only when end of file came before any byte was read; otherwise it returns the
        // partial count.
        return if (fileOffset == pos) {
          -1L
        } else {
          pos - fileOffset
        }
      }
      tail.limit += read
      pos += read.toLong()
      sink.setSize(sink.size + read.toLong())
    }

    return pos - fileOffset
  }

  override fun close() {
    lock.withLock {
      if (closed) return
      closed = true

      // Open sources keep the file open; the last FileHandleSource close then calls doClose.
      if (refCount != 0) return
    }
    doClose()
  }

  private class FileHandleSource(
    private val fileHandle: FileHandle,
    private var pos: Long
  ) : Source {
    private var closed: Boolean = false

    override fun read(sink: Buffer2, byteCount: Long): Long {
      check(!closed) { "closed" }

      return fileHandle.read(pos, sink, byteCount).also { read ->
        if (read != -1L) {
          // pos advances only by bytes actually read, so an end-of-file result leaves it
          // unchanged.
          pos += read
        }
      }
    }

    override fun timeout(): Timeout = Timeout.NONE

    override fun close() {
      if (closed) return
      closed = true

      fileHandle.lock.withLock {
        // doClose runs here only when this was the last source and the handle itself was already
        // closed.
        fileHandle.refCount--
        if (fileHandle.refCount != 0 || !fileHandle.closed) return
      }
      fileHandle.doClose()
    }
  }
}
