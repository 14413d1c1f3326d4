/*
 * Keeps a per-view listener holder and a pooling flag in view tags, and releases the holders of a
 * view's or view group's children.
 */
package app.core

import android.view.View
import android.view.ViewGroup

object PoolingContainers {
    @JvmField
    val poolingContainerTagKey: Int = ResourceIds.listenerHolderTag

    @JvmField
    val poolingContainerFlagKey: Int = ResourceIds.poolingContainerTag

    @JvmStatic
    fun releaseChildren(view: View) {
        for (child in ViewChildren.of(view)) {
            getListenerHolder(child).release()
        }
    }

    @JvmStatic
    fun releaseGroupChildren(viewGroup: ViewGroup) {
        for (child in ViewGroupChildren.of(viewGroup)) {
            getListenerHolder(child).release()
        }
    }

    @JvmStatic
    fun getListenerHolder(view: View): PoolingContainerListenerHolder {
        val key = poolingContainerTagKey
        // The first request creates and stores a holder, so later calls return the same one and
        // releasing children tags any child that had none.
        var holder = view.getTag(key) as PoolingContainerListenerHolder?
        if (holder == null) {
            holder = PoolingContainerListenerHolder()
            view.setTag(key, holder)
        }
        return holder
    }

    @JvmStatic
    fun setPoolingContainer(view: View, value: Boolean) {
        view.setTag(poolingContainerFlagKey, value)
    }
}
