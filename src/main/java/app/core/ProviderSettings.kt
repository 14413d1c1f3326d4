package app.core
import androidx.credentials.provider.RemoteEntry
import androidx.credentials.provider.CreateEntry

/**
 * Only createEntries is stored, so passing remoteEntry changes nothing.
 */
class ProviderSettings(
	val createEntries: List<CreateEntry> = emptyList(),
	remoteEntry: RemoteEntry? = null
) {
	// The remote entry is not kept; it always reads as null.
	val remoteEntry: RemoteEntry?
		get() = null

	companion object
}
