package app.core

/** Iterator whose [hasNext] suspends. */
interface AsyncIterator<out E> {
    suspend fun hasNext(): Boolean

    /**
     * Does not suspend, so it is meant to follow a true hasNext.
     */
    fun next(): E
}
