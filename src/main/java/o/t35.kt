package o

/** Marks a job state that has not completed yet (the coroutines library keeps its own such marker internal). */
interface t35
