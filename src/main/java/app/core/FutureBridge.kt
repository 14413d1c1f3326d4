package app.core

import app.core.bt3
import app.core.dc1
import app.core.ec1
import app.core.fc1
import app.core.hw1
import app.core.nm0
import app.core.v04
import app.core.zi0
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

fun <V> Executor.runOnExecutorAsFuture(
    debugTag: String,
    block: () -> V,
): v04<V> = nm0.a { completer ->
    val cancelled = AtomicBoolean(false)
    completer.a({ cancelled.set(true) }, hw1.INSTANCE)
    execute {
        // A future cancelled before the executor runs the task skips the block entirely.
        if (cancelled.get()) return@execute
        try {
            completer.c(block())
        } catch (t: Throwable) {
            completer.f(t)
        }
    }
    debugTag
}

fun <T> launchAsFuture(
    context: CoroutineContext = EmptyCoroutineContext,
    start: fc1 = fc1.DEFAULT,
    block: suspend dc1.() -> T,
): v04<T> = nm0.a { completer ->
    val bridgedJob = context[bt3.w1]
    // Cancelling the future cancels the job found in the given context.
    completer.a({ bridgedJob?.let { bt3.a.a(it, null, 1, null) } }, hw1.INSTANCE)
    val body: suspend dc1.() -> Unit = {
        try {
            completer.c(block())
        } catch (e: CancellationException) {
            completer.d()
        } catch (t: Throwable) {
            completer.f(t)
        }
    }
    zi0.d(ec1.a(context), null, start, body, 1, null)
}
