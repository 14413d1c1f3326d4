package app.core

import kotlin.coroutines.CoroutineContext

/**
 * A [CoroutineContext.Element] that carries state of type [S].
 */
interface StateHolder<S : Any> : CoroutineContext.Element {

    /** Restores [oldState] for [context]. */
    fun updateState(context: CoroutineContext, oldState: S)

    /** Returns the state for [context]. */
    fun currentState(context: CoroutineContext): S
}
