package app.core

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import app.core.sx4

/**
 * [DataStore] of [Preferences] that calls [sx4.g] on every transformed value
 * before handing it back to the delegate. Reads go straight to the delegate.
 */
class DataStoreWrapper(private val delegate: DataStore<Preferences>) : DataStore<Preferences> {

    /**
     * The transform result must be an sx4. Otherwise the cast throws inside updateData, and the
     * update fails without writing.
     */
    override suspend fun updateData(transform: suspend (Preferences) -> Preferences): Preferences {
        return delegate.updateData { prefs ->
            val result = transform(prefs)

            // The transformed value is expected to be an sx4
            (result as sx4).g()

            result
        }
    }

    /**
     * Delegate all data access to the underlying DataStore.
     */
    override val data: Flow<Preferences>
        get() = delegate.data
}
