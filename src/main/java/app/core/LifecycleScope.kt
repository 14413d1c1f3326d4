/*
 * Gives any LifecycleOwner the coroutine scope bound to its lifecycle.
 */
package app.core

import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope

val LifecycleOwner.lifecycleScope: LifecycleCoroutineScope
  get() = lifecycle.coroutineScope
