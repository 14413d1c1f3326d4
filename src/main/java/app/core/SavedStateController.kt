package app.core

import android.os.Bundle
import androidx.lifecycle.Lifecycle

/**
 * Controller for [SavedStateRegistry].
 */
public class SavedStateController private constructor(private val owner: SavedStateOwner) {

    /**
     * The [SavedStateRegistry] owned by this controller.
     */
    public val registry: SavedStateRegistry = SavedStateRegistry()
    /**
     * True once attach has run to the end; performRestore checks it so it attaches only when that
     * has not happened yet.
     */
    private var restored = false


    /**
     * Connects the [registry] to the lifecycle of the [SavedStateOwner] and adds a [RestartObserver].
     *
     * This method can be called only while the owner's lifecycle is still
     * [Lifecycle.State.INITIALIZED].
     *
     * @throws IllegalStateException if the owner's lifecycle is not [Lifecycle.State.INITIALIZED]
     */
    public fun attach() {
        val lifecycle = owner.lifecycle
        // Only INITIALIZED is accepted; any later state, even CREATED, throws before anything is
        // registered.
        if (lifecycle.currentState !== Lifecycle.State.INITIALIZED) {
            throw IllegalStateException(
                "Restarter must be created only during " +
                        "owner's initialization stage"
            )
        }
        lifecycle.addObserver(RestartObserver(owner))
        this.registry.attach(lifecycle)
        // Set only after both steps succeed, so a throw above leaves the flag false.
        restored = true
    }

    /**
     * Restores the [SavedStateRegistry] state, attaching first if [attach] was not called yet.
     *
     * Call to [SavedStateRegistry.performRestore] can be done only before the owner's lifecycle
     * reaches [Lifecycle.State.STARTED]. This method ensures this condition.
     *
     * @param savedState A Bundle in which the previous state was saved in the `onSaveInstanceState`
     * method and then passed to the `Activity.onCreate` method. It could be `null`.
     * @throws IllegalStateException if Lifecycle is already at least STARTED
     */
    public fun performRestore(savedState: Bundle?) {
        // A restore without an earlier attach attaches here, so it also throws if the lifecycle
        // has already left INITIALIZED.
        if (!restored) {
            attach()
        }
        val lifecycle = owner.lifecycle
        // INITIALIZED and CREATED pass, while STARTED or RESUMED throws. A null bundle is handed
        // on unchanged.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            registry.performRestore(savedState)
        } else {
            throw IllegalStateException(
                "performRestore cannot be called when owner is ${lifecycle.currentState}"
            )
        }
    }

    /**
     * Call this method inside `onSaveInstanceState` method to save [SavedStateRegistry] state.
     * @param outBundle The startingBundle in which to place your saved states.
     */
    public fun performSave(outBundle: Bundle) {
        registry.performSave(outBundle)
    }

    public companion object {
        /**
         * Create an instance of [SavedStateController] for [SavedStateOwner]
         *
         * @param owner [SavedStateOwner]
         * @return [SavedStateController]
         */
        @JvmStatic
        internal fun create(owner: SavedStateOwner): SavedStateController {
            // The constructor is private, so this is the only way to build a controller.
            return SavedStateController(owner)
        }
    }
}
