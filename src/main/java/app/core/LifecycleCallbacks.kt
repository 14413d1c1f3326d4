/*
 * A LifecycleObserver whose six callbacks all default to empty bodies, so implementers override
 * only the events they need; each callback receives the HasLifecycle owner.
 */
package app.core

import androidx.lifecycle.LifecycleObserver

internal interface LifecycleCallbacks : LifecycleObserver {
    fun onCreate(owner: HasLifecycle) {}
    fun onStart(owner: HasLifecycle) {}
    fun onResume(owner: HasLifecycle) {}
    fun onPause(owner: HasLifecycle) {}
    fun onStop(owner: HasLifecycle) {}
    fun onDestroy(owner: HasLifecycle) {}
}
