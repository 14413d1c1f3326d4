/*
 * Declares an exception type with no message, cause or fields.
 */
package app.core

class ReadException : Exception()
