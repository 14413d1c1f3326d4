package app.core

import app.core.yz3

internal interface LifecycleCallbacks : yz3 {
    fun onCreate(owner: HasLifecycle) {}
    fun onStart(owner: HasLifecycle) {}
    fun onResume(owner: HasLifecycle) {}
    fun onPause(owner: HasLifecycle) {}
    fun onStop(owner: HasLifecycle) {}
    fun onDestroy(owner: HasLifecycle) {}
}
