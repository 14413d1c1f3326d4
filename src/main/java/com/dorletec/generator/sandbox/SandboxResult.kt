package com.dorletec.generator.sandbox

/** Outcome of a sandbox step: a value, or a message saying why the step could not run. */
sealed class SandboxResult<out T> {
    data class Success<out T>(val value: T) : SandboxResult<T>()
    data class Failure(val message: String, val cause: Throwable? = null) : SandboxResult<Nothing>()
}
