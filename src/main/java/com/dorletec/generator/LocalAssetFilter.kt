/*
 * A predicate object that passes each string unchanged to MainActivity.isLocal.
 */
package com.dorletec.generator

object LocalAssetFilter : (String) -> Boolean {
    override fun invoke(value: String): Boolean = MainActivity.isLocal(value)
}
