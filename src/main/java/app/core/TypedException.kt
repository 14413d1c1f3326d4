package app.core

/**
 * Base exception carrying a [type] tag naming the failure alongside its
 * [errorMessage], which also becomes the exception message.
 */
abstract class TypedException(
        open val type: String, val errorMessage: CharSequence?) : Exception(errorMessage?.toString())
