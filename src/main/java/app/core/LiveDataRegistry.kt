/*
 * Tracks LiveData objects and builds new ones for a Room database. It passes itself to
 * androidx.room.f together with the table names, the transaction flag and the compute function.
 */
package app.core

import androidx.lifecycle.LiveData
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.Callable

class LiveDataRegistry(private val database: RoomDatabase) {

    /**
     * Membership goes by identity, so two LiveData objects that are equal by equals() are still
     * kept separately.
     */
    private val liveDataSet: MutableSet<LiveData<*>> =
        Collections.newSetFromMap(IdentityHashMap())

    fun addLiveData(liveData: LiveData<*>) {
        liveDataSet += liveData
    }

    fun removeLiveData(liveData: LiveData<*>) {
        liveDataSet -= liveData
    }

    fun <T> createLiveData(
        tableNames: Array<String>,
        inTransaction: Boolean,
        computeFunction: Callable<T>
    ): LiveData<T> {
        return androidx.room.f(
            database,
            this,
            inTransaction,
            computeFunction,
            tableNames
        )
    }

}
