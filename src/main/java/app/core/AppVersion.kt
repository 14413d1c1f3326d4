/*
 * Supplies a fixed version name string, the same on every call.
 */
package app.core

object AppVersion {
    @JvmStatic
    fun getVersionName(): String = "6.22.0.1"
}
