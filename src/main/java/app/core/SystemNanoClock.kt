package app.core

object SystemNanoClock : Ticker() {

    /**
     * Only differences between readings are meaningful. Values are not wall-clock time.
     */
    override fun readTicks(): Long = System.nanoTime()
}
