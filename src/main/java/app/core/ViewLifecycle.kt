package app.core

import android.view.View

/** Stores [lifecycleOwner] as a tag on this view. */
internal fun View.bindLifecycleOwner(lifecycleOwner: HasLifecycle) {
    // Replaces any owner previously stored under this tag key.
    setTag(R.id.lifecycleOwnerTag, lifecycleOwner)
}
