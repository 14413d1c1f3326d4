/*
 * Wraps a string and prints it in angle brackets, e.g. <x>.
 */
package app.core

internal class Symbol(val symbol: String) {

    override fun toString(): String {
        return "<$symbol>"
    }
}
