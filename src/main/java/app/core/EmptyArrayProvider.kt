/*
 * A shared function object that returns null every time it is called.
 */
package app.core

internal object EmptyArrayProvider : () -> Nothing? {
    override fun invoke(): Nothing? {
        return null
    }
}
