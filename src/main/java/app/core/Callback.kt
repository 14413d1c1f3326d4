/*
 * Declares a single-method interface for code that takes no arguments and returns nothing.
 */
package app.core

interface Callback {
    fun run()
}
