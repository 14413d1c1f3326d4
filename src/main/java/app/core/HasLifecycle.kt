package app.core

import androidx.lifecycle.Lifecycle

/** Контекст со своим жизненным циклом, в области которого можно запускать корутины. */
internal interface HasLifecycle {
    /**
     * refreshDialogAsync checks for this type before it launches any fetch.
     */
    val lifecycle: Lifecycle
}
