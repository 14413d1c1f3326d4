package app.core

/**
 * Returns a new [DefaultSink].
 */
fun createMutableFlow(): Sink = DefaultSink()

/**
 * Wraps this sink in a [BufferedOutput].
 */
fun Sink.asBroadcast(): BufferSink = BufferedOutput(this)

/**
 * Wraps this source in a [BufferedInput].
 */
fun Source.buffered(): BufferSource = BufferedInput(this)
