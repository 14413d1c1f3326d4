/*
 * RuntimeException whose nullable message and cause go to the superclass unchanged.
 */
package app.core

class WrappedException(message: String?, cause: Throwable?) : RuntimeException(message, cause)
