package app.core

internal suspend fun DataStore<Preferences>.edit(
  transform: suspend MutableAttributes.() -> Unit
): Preferences {
  // The transform edits a mutable copy, which becomes the stored and returned value.
  return updateData { currentPreferences ->
    val mutablePreferences = currentPreferences.toMutablePreferences()
    transform(mutablePreferences)
    mutablePreferences
  }
}
