/*
 * Base exception carrying a type string; errorMessage becomes the Exception message, and a null
 * errorMessage gives a null message.
 */
package app.core

abstract class TypedException2(
    open val type: String,
    val errorMessage: CharSequence?
) : Exception(errorMessage?.toString())
