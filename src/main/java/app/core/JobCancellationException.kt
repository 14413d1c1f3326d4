/*
 * Cancellation exception bound to a job, with value equality on message, job and cause, and no
 * captured stack frames.
 */
package app.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable

class JobCancellationException(
    message: String?,
    cause: Throwable?,
    @JvmField @Transient internal val jobRef: Job?
) : CancellationException(message) {
    
    /**
     * A null jobRef reads as NonCancellable, so equals, hashCode and toString see that object
     * instead of null.
     */
    val job: Job
        get() = jobRef ?: NonCancellable

    init {
        // The superclass constructor takes only a message, so a non-null cause is attached here.
        cause?.let { initCause(it) }
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return other is JobCancellationException && 
               other.message == this.message && 
               other.job == this.job && 
               other.cause == this.cause
    }

    override fun fillInStackTrace(): Throwable {
        // Skips super, so no frames are captured and the trace stays empty.
        stackTrace = arrayOf()
        return this
    }

    override fun hashCode(): Int {
        // Mixes the same three fields as equals, so equal instances hash alike.
        return (((message!!.hashCode() * 31) + job.hashCode()) * 31) + (cause?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "${super.toString()}; job=$job"
    }
}
