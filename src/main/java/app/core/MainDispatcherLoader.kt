/*
 * Resolves the main dispatcher once, when the object initialises. It loads every
 * MainDispatcherFactory through ServiceLoader and asks the one with the highest loadPriority to
 * create the dispatcher. The result is null when no factory is found or loading throws.
 */
package app.core

import java.util.ServiceLoader

internal object MainDispatcherLoader {

    /**
     * Kotlin runs initializers in declaration order, so this block runs before dispatcher is set.
     */
    init {
        systemProp("kotlinx.coroutines.fast.service.loader", true)
    }

    val dispatcher: MainCoroutineDispatcher? = loadDispatcher()

    fun loadDispatcher(): MainCoroutineDispatcher? {
        return try {
            val factories = ServiceLoader.load(MainDispatcherFactory::class.java, MainDispatcherFactory::class.java.classLoader)
                .iterator().asSequence().toList()
            factories.maxByOrNull { it.loadPriority }?.tryCreateDispatcher(factories)
                ?: run {
                    createMissingDispatcher()
                    null
                }
        } catch (e: Throwable) {
            // Service loader can throw an exception as well
            createMissingDispatcher(e)
            null
        }
    }
}
