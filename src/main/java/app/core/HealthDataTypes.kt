/*
 * Maps short health data ids to Android health permission strings. Each Type builds its READ_ and
 * WRITE_ permission names from its suffix. getPermissions keeps only known ids for reads and for
 * writes, in the order of types, and returns all read permissions followed by all write
 * permissions.
 */
package app.core

object HealthDataTypes {
    data class Type(
        val id: String,
        val label: String,
        val permissionSuffix: String
    ) {
        val readPermission: String
            get() = "android.permission.health.READ_$permissionSuffix"

        val writePermission: String
            get() = "android.permission.health.WRITE_$permissionSuffix"
    }

    val types = listOf(
        Type("steps", "Steps", "STEPS"),
        Type("distance", "Distance", "DISTANCE"),
        Type("calories", "Active calories", "ACTIVE_CALORIES_BURNED"),
        Type("heartRate", "Heart rate", "HEART_RATE"),
        Type("sleep", "Sleep", "SLEEP"),
        Type("weight", "Weight", "WEIGHT"),
        Type("exercise", "Exercise sessions", "EXERCISE")
    )

    private val typesById = types.associateBy { it.id }

    fun findType(id: String): Type? {
        // The id is trimmed first, so " steps " finds the steps type, and an unknown id gives
        // null.
        return typesById[id.trim()]
    }

    // Known ids in the order of [types], keeping only those that were requested
    fun filterKnownIds(ids: Collection<String>?): List<String> {
        val allowed = types.map { it.id }
        val requested = ids.orEmpty().map { it.trim() }.toSet()
        // Unknown ids and duplicates drop out, so ["sleep", "steps", "x", "steps"] gives ["steps",
        // "sleep"], and a null collection gives an empty list.
        return allowed.filter(requested::contains)
    }

    fun getPermissions(read: Collection<String>?, write: Collection<String>?): List<String> {
        val readPermissions = filterKnownIds(read)
            .mapNotNull(::findType)
            .map { it.readPermission }
        val writePermissions = filterKnownIds(write)
            .mapNotNull(::findType)
            .map { it.writePermission }
        return readPermissions + writePermissions
    }
}
