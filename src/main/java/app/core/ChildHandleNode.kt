package app.core

/**
 * Ties [childJob] to its parent job: the child is cancelled when the parent is, and a child's
 * failure is passed up to the parent.
 */
internal class ChildHandleNode(
    @JvmField val childJob: CancellableChild
) : CompletionHandlerNode(), ChildJob {

    override val parent: Job
        get() = job()

    /**
     * The parent's answer decides whether the child's failure is accepted.
     */
    override fun childCancelled(t: Throwable): Boolean =
        job().childCancelled(t)

    /**
     * The cause is ignored; the child receives the parent job.
     */
    override fun invoke(cause: Throwable?) {
        childJob.parentCancelled(job())
    }

    override fun handlesException(): Boolean = true
}
