package app.core
import okio.Timeout
import okio.Buffer

import java.io.Closeable
import java.io.Flushable

/** Destination that accepts bytes taken from a [Buffer]. */
interface Sink : Closeable, Flushable {
	override fun flush()
	override fun close()
	
	/**
	 * BufferedOutput returns this timeout as its own.
	 */
	fun timeout(): Timeout
	
	fun write(source: Buffer, byteCount: Long)
}
