/*
 * Top-level helpers that wrap calls on xp2 streams and on the dq2, ip0 and fp0 entry points. It
 * also holds a concurrency value obtained once through parseIntOrDefault.
 */
package app.core

import app.core.dq2
import app.core.fp0
import app.core.ip0
import app.core.xp2
import app.core.yp2

val defaultConcurrency = parseIntOrDefault("kotlinx.coroutines.flow.defaultConcurrency", 16, 1, Int.MAX_VALUE)

/**
 * Each upstream value is passed to transform, and the result is emitted inside the block handed to
 * dq2.M.
 */
fun <T, R> xp2<T>.transformLatestFlow(transform: suspend (T) -> R): xp2<R> = dq2.M(this) { value -> emit(transform(value)) }

fun <T> Iterable<xp2<T>>.flattenFlows(): xp2<T> = ip0(this)

fun <T> mergeFlows(vararg flows: xp2<T>): xp2<T> = dq2.B(flows.asIterable())

internal fun <T, R> xp2<T>.transformFlow(transform: suspend yp2<R>.(T) -> Unit): xp2<R> = fp0(transform, this)
