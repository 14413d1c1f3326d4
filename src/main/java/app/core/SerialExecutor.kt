package app.core

import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Convenience API: every scheduled task is submitted to the delegate executor serially, e.g. tasks are executed one by one. */
class SerialExecutor(private val delegate: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    private val lock = Any()

    fun scheduleNext() {
        synchronized(lock) {
            // poll returns null on an empty queue, which clears active so the next execute starts
            // the queue again.
            tasks.poll().also { next ->
                active = next
                if (next != null) {
                    delegate.execute(next)
                }
            }
        }
    }

    override fun execute(command: Runnable) {
        synchronized(lock) {
            tasks.offer(Runnable {
                try {
                    command.run()
                } finally {
                    // Runs even if the command throws, so one failing task does not stall the
                    // queue.
                    scheduleNext()
                }
            })
            // While a task is active, its finally block starts the one just queued.
            if (active == null) {
                scheduleNext()
            }
        }
    }
}
