package app.core

/** One storage bucket of `supabase_buckets.json` (or one the app's code uses). */
data class StorageBucket(
    val name: String,
    val isPublic: Boolean = false,
    val fileSizeLimit: Long? = null,
    val allowedMimeTypes: List<String>? = null,
)

/** `supabase_auth.json`: auth providers, site URL, email confirmations and redirect URLs. */
data class AuthConfig(
    val providers: List<String> = emptyList(),
    val siteUrl: String? = null,
    val emailConfirmations: Boolean? = null,
    val redirectUrls: List<String> = emptyList(),
)

/** Finds the storage buckets the app's code uses (`storage.from('name')`). */
object StorageBucketChecker {
    private val FROM_RE = Regex("""storage\s*\.\s*from\s*\(\s*['"`]([A-Za-z0-9_.-]+)['"`]\s*\)""")

    /** [declared] plus every bucket used in code but not declared (private, no limits);
     *  returns the full list and the names that were added. */
    fun reconcile(declared: List<StorageBucket>, files: Map<String, String>): Pair<List<StorageBucket>, List<String>> {
        val known = declared.map { it.name }.toMutableSet()
        val missing = mutableListOf<String>()
        for ((path, content) in files) {
            if (SupabaseManifest.isSupabaseFile(path)) continue
            for (m in FROM_RE.findAll(content)) {
                val name = m.groupValues[1]
                if (known.add(name)) missing += name
            }
        }
        return (declared + missing.map { StorageBucket(it) }) to missing
    }
}
