/*
 * Supports fragment shared-element transitions. It picks a transition implementation once, edits
 * the string maps that pair names with views, and reports the start or end of shared elements to
 * one fragment's callback. That report lists names and views in matching order. Both
 * implementation fields are set when the object is first accessed.
 */
package app.core

import android.view.View
import androidx.fragment.app.Fragment

internal object FragmentTransitionHelper {

    /**
     * [transitionImpl] is created reflectively and is null if that fails;
     * [fallbackImpl] is always available.
     */
    val transitionImpl = createTransitionImpl()
    val fallbackImpl: TransitionImpl = FallbackTransitionImpl()

    fun createTransitionImpl() = try {
        // Any exception from the constructor lookup, the construction or the cast becomes null, so
        // object initialisation does not fail.
        PlatformTransitionImpl::class.java.getDeclaredConstructor()
            .newInstance() as TransitionImpl
    } catch (e: Exception) {
        null
    }

    /** Returns the first key mapped to [value], or null if there is none. */
    @JvmStatic
    fun ArrayMap<String, String>.findKeyForValue(value: String): String? {
        // Every entry is filtered before the first match is taken, so the cost is linear in the
        // map size even when the first entry matches.
        val iterator = entries.filter { value == it.value }.asSequence()
        return iterator.firstOrNull()?.key
    }

    /** Removes, from the last index down, every entry whose name has no view in [namedViews]. */
    @JvmStatic
    fun ArrayMap<String, String>.removeUnmatchedNames(namedViews: ArrayMap<String, View>) {
        // Walking downward keeps the indices not yet visited valid, because removeAt only shifts
        // entries that have already been checked.
        for (i in size - 1 downTo 0) {
            if (!namedViews.containsKey(valueAt(i)))
                removeAt(i)
        }
    }

    /** Sets [visibility] on every view in [views]. */
    @JvmStatic
    fun setViewVisibility(views: List<View>, visibility: Int) {
        views.forEach { view ->
            view.visibility = visibility
        }
    }

    /**
     * Notifies the enter transition callback of the entering fragment (or of the
     * exiting fragment when popping) that the shared elements start or end.
     */
    @JvmStatic
    fun callSharedElementCallbacks(
        inFragment: Fragment,
        outFragment: Fragment,
        isPop: Boolean,
        sharedElements: ArrayMap<String, View>,
        isStart: Boolean
    ) {
        // When popping, the outgoing fragment's callback is used. A null callback means no lists
        // are built and nothing is called.
        val sharedElementCallback =
            if (isPop) outFragment.enterTransitionCallback
            else inFragment.enterTransitionCallback
        sharedElementCallback?.run {
            // Views and names are collected in the same iteration order, so index k of each list
            // belongs to the same map entry.
            val views = ArrayList<View>(sharedElements.size).apply {
                sharedElements.forEach { add(it.component2()) }
            }
            val names = ArrayList<String>(sharedElements.size).apply {
                sharedElements.forEach { add(it.component1()) }
            }
            if (isStart) onSharedElementStart(names, views, null)
            else onSharedElementEnd(names, views, null)
        }
    }

}
