/*
 * toString prints addon as the function object, not the result of calling it.
 */
package app.core

data class RailConfig(
    val enabled: Boolean,
    val addon: () -> String,
    val signals: List<String>
) {
    override fun toString(): String {
        return "Rail(enabled=$enabled, addon=$addon, signals=$signals)"
    }
}
