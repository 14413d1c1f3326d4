package app.core
import kotlinx.coroutines.Job

/**
 * Handle through which a parent job reaches one of its children.
 */
@Deprecated(level = DeprecationLevel.ERROR, message = "This is internal API and may be removed in the future releases")
public interface ChildJob : Disposable {
    /**
     * Called when the parent cancels this child with [cause].
     */
    public fun childCancelled(cause: Throwable): Boolean

    /**
     * The parent job, or null if there is none.
     */
    public val parent: Job?
}
