package app.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject

/**
 * Per-project server-run config: environment variables, stored encrypted at rest through
 * `EncryptedSharedPreferences` (AndroidX Security) with an AES256-GCM `MasterKey`, or in plain
 * preferences where the encrypted store can't be created.
 *
 * Keys are scoped per (projectKey) so switching projects doesn't leak envs across projects.
 */
class EnvStore private constructor(private val prefs: SharedPreferences) {

    /** The env map for a project (empty if none saved yet). */
    fun loadEnv(projectKey: String): LinkedHashMap<String, String> {
        val out = LinkedHashMap<String, String>()
        val raw = prefs.getString(envKey(projectKey), null) ?: return out
        // An unparsable stored value is ignored and an empty map is returned, so a corrupt entry
        // never throws to callers.
        runCatching {
            val json = JSONObject(raw)
            for (key in json.keys()) out[key] = json.optString(key, "")
        }
        return out
    }

    /** Persist the env map for a project (replaces any previous map). Never logs values. */
    fun saveEnv(projectKey: String, env: Map<String, String>) {
        val json = JSONObject()
        // Blank keys are dropped. Keys are not checked against envKeyPattern here, and an empty
        // map is saved as "{}".
        for ((k, v) in env) if (k.isNotBlank()) json.put(k, v)
        prefs.edit().putString(envKey(projectKey), json.toString()).apply()
    }

    /**
     * The project key is trimmed and lower-cased, so " MyApp" and "myapp" share one env map.
     */
    fun envKey(projectKey: String) = "env:${projectKey.trim().lowercase()}"

    companion object {
        /** Env-var key shape a build/run recognises: VITE_ followed by upper-case letters,
         *  digits and underscores. */
        val envKeyPattern = Regex("^VITE_[A-Z0-9_]+$")

        @Volatile private var instance: EnvStore? = null

        /**
         * The second null check inside synchronized keeps two racing callers from creating two
         * instances. The application context is used so no Activity is retained.
         */
        fun getInstance(context: Context): EnvStore =
            instance ?: synchronized(this) {
                instance ?: EnvStore(
                    prefs = createEncrypted(context.applicationContext),
                ).also { instance = it }
            }

        private fun createEncrypted(context: Context): SharedPreferences {
            // The fallback uses a different file name, so values saved in one store are not
            // visible from the other.
            return try {
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context,
                    "aistudio_env_secure",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (e: Exception) {
                // Encrypted store unavailable: fall back to plain prefs rather than crash.
                context.getSharedPreferences("aistudio_env", Context.MODE_PRIVATE)
            }
        }
    }
}
