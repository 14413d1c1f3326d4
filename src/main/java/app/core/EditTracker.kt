package app.core

/** The files an agent run has changed so far, in the order it first changed them. */
class EditTracker {
    val changedFiles = LinkedHashSet<String>()

    fun record(path: String) {
        changedFiles += path
    }
}
