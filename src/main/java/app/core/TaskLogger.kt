/*
 * Formats nanosecond durations as rounded six-column text and logs task events at fine level.
 */
package app.core

import java.util.logging.Logger

// Rounds to the nearest whole unit and right-aligns the result in six columns.
fun formatDuration(ns: Long): String {
    val s = when {
        // Negative branches subtract half a unit because integer division truncates toward zero.
        ns <= -999_500_000L -> "${(ns - 500_000_000) / 1_000_000_000} s "
        ns <= -999_500L -> "${(ns - 500_000) / 1_000_000} ms"
        ns <= 0L -> "${(ns - 500) / 1_000} \u00b5s"
        // Switching at 999_500 keeps 999_499 as 999 µs, while 999_500 becomes 1 ms.
        ns < 999_500L -> "${(ns + 500) / 1_000} \u00b5s"
        ns < 999_500_000L -> "${(ns + 500_000) / 1_000_000} ms"
        else -> "${(ns + 500_000_000) / 1_000_000_000} s "
    }
    return String.format("%6s", s)
}

fun Logger.logTaskMessage(task: NamedTask, queue: TaskQueue, message: String) {
    fine("${queue.summary()} ${message.padEnd(22)}: ${task.name()}")
}
