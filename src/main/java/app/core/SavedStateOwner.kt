/*
 * Marks a HasLifecycle type that also exposes a SavedStateRegistry.
 */
package app.core
import androidx.savedstate.SavedStateRegistry

internal interface SavedStateOwner : HasLifecycle {
    val savedStateRegistry: SavedStateRegistry
}
