/*
 * Keeps at most one ScopedViewModel per key; put closes any one it replaces, and clear calls clear
 * on each before emptying the map.
 */
package app.core

open class ViewModelRegistry {
    private val viewModels = mutableMapOf<String, ScopedViewModel>()

    fun put(key: String, viewModel: ScopedViewModel) {
        val previous = viewModels.put(key, viewModel)
        previous?.close()
    }

    fun get(key: String): ScopedViewModel? = viewModels[key]

    fun keys(): Set<String> = HashSet(viewModels.keys)

    fun clear() {
        viewModels.values.forEach { it.clear() }
        viewModels.clear()
    }
}
