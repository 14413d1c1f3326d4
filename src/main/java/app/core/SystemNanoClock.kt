/*
 * A TickSource whose ticks are System.nanoTime() readings in nanoseconds.
 */
package app.core

object SystemNanoClock : TickSource() {

    override fun readTicks(): Long = System.nanoTime()
}
