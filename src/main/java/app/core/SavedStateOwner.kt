package app.core

interface SavedStateOwner : HasLifecycle {
    val savedStateRegistry: SavedStateRegistry
}
