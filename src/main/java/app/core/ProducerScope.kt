/*
 * Updates DataStore preferences: transform edits a mutable copy of the current preferences, and
 * that copy becomes the stored data.
 */
package app.core
import androidx.datastore.core.DataStore

internal suspend fun DataStore<Preferences>.edit(
  transform: suspend MutablePreferences.() -> Unit
): Preferences {
  return updateData { currentPreferences ->
    val mutablePreferences = currentPreferences.toMutablePreferences()
    transform(mutablePreferences)
    mutablePreferences
  }
}
