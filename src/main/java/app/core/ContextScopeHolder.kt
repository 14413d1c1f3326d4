package app.core

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/**
 * CoroutineScope implementation that uses the coroutine context for the scope.
 */
class ContextScopeHolder(private val context: CoroutineContext) : CoroutineScope {
    /**
     * Returns the constructor's context unchanged, and no Job is added here.
     */
    override val coroutineContext get() = context

    override fun toString(): String = "CoroutineScope(coroutineContext=$coroutineContext)"
}
