package app.core

/**
 * Tells why a Supabase project's database does not answer: first asks the project's REST endpoint
 * itself; when it does not answer and the user is signed in, asks the Management API for the
 * project's status (paused projects are asleep, an unknown project is gone).
 */
object DatabaseStatusChecker {
    enum class Status { AWAKE, ASLEEP, UNREACHABLE, GONE }

    private val SLEEPING = setOf("INACTIVE", "PAUSED", "PAUSING", "RESTORING", "COMING_UP")

    /**
     * [answers] probes the REST base URL; [projectStatus] (null when not signed in) looks up the
     * status of a project ref, null meaning no such project.
     */
    suspend fun check(
        url: String,
        answers: suspend (String) -> Boolean,
        projectStatus: (suspend (String) -> String?)?,
    ): Status {
        if (answers(url)) return Status.AWAKE
        val lookup = projectStatus ?: return Status.UNREACHABLE
        val ref = Regex("""^https?://([a-z0-9]+)\.supabase\.(co|in)""", RegexOption.IGNORE_CASE).find(url.trim())?.groupValues?.get(1)
            ?: return Status.UNREACHABLE
        val status = try { lookup(ref) } catch (e: Exception) { return Status.UNREACHABLE }
        return when {
            status == null -> Status.GONE
            status.uppercase() in SLEEPING -> Status.ASLEEP
            else -> Status.UNREACHABLE
        }
    }
}
