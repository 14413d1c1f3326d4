package app.core

/** Version keys of cached payloads, and the state of a download. */
object CacheKeys {
    enum class State { MISSING, READY }

    /** One key per payload version and app version: a new app version re-extracts. */
    fun keyFor(version: String, appVersion: Long): String = "$version@$appVersion"
}
