package app.core

import app.core.vl5

fun createAttributes(): vl5 {
    return MutableAttributes(startFrozen = true)
}

/**
 * Passes startFrozen = false before putAll; createAttributes passes true and adds nothing.
 */
fun attributesOf(vararg pairs: vl5.b<*>): MutableAttributes {
    return MutableAttributes(startFrozen = false).apply { putAll(*pairs) }
}
