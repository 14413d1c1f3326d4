/*
 * Turns a teams JSON payload, already parsed with Gson, into immutable Kotlin data classes, and
 * renders parts of them as localized text. parseTeamsPage is the entry point: it hands each team
 * to parseTeam, which calls parsePerson for the owner and for each member. Every field read goes
 * through the JsonObject extension getters, which return a default instead of throwing when a key
 * is missing or holds the wrong JSON kind. Missing strings become empty or a fixed role, missing
 * numbers 0 and missing booleans false. The helpers that take a Context map role codes, presence
 * and screen codes to string resources.
 */
package com.dorletec.generator.cloud

import android.content.Context
import app.core.CloudJsonParser
import app.core.ResourceIds
import com.google.gson.JsonObject

object TeamsJsonMapper {

    data class TeamsPage(
        val teams: List<Team>,
        val invites: List<MyInvite>,
        val canCreate: Boolean,
        val limits: Limits,
    )

    /**
     * Each limit is read as a Long and narrowed with toInt, so a number outside the Int range
     * wraps. A missing limits object or key gives 0.
     */
    data class Limits(val teams: Int, val teamMembers: Int, val owned: Int)

    data class MyInvite(
        val id: String,
        val teamName: String,
        val role: String,
        val fromName: String?,
        val fromEmail: String,
    )

    data class Team(
        val id: String,
        val name: String,
        val role: String,
        val active: Boolean,
        val owner: Person,
        val members: List<Person>,
        val invites: List<Invite>,
        val apps: List<TeamApp>,
    ) {
        /**
         * Only the role codes "owner" and "admin" grant management; "editor", "viewer" and any
         * other string give false.
         */
        val canManage: Boolean get() = role == "owner" || role == "admin"
        /**
         * Puts the owner first, then the members in JSON order. An owner who also appears in the
         * members array is listed twice.
         */
        val allMembers: List<Person> get() = listOf(owner) + members
    }

    data class Person(
        val userId: String,
        val name: String?,
        val email: String,
        val role: String,
        val online: Boolean,
        val lastSeen: Long,
        val screen: String?,
        val platform: String?,
        val appId: String?,
        val appName: String?,
    ) {
        val displayName: String get() = name?.takeIf { it.isNotBlank() } ?: email
    }

    data class Invite(
        val id: String,
        val email: String,
        val role: String,
    )

    data class TeamApp(
        val id: String,
        val localId: String,
        val name: String,
        val kind: String,
        val sizeBytes: Long,
        val updatedAt: Long,
        val readOnly: Boolean,
        val updatedByName: String?,
    )

    // ── JSON parsing ──────────────────────────────────────────────────────

    fun JsonObject.getObject(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    // Non-object entries of the array are skipped.
    fun JsonObject.getObjectList(key: String): List<JsonObject> =
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { element -> element.takeIf { it.isJsonObject }?.asJsonObject }
            ?: emptyList()

    /**
     * A missing key, JSON null, object or array gives false. A string primitive counts as true
     * only if its text is "true".
     */
    fun JsonObject.getBoolean(key: String): Boolean = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

    /**
     * Number and boolean primitives come back as their text; JSON null, objects and arrays give
     * null.
     */
    fun JsonObject.getString(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * A missing or non-primitive value gives 0, but a string primitive that isn't numeric makes
     * Gson throw NumberFormatException.
     */
    fun JsonObject.getLong(key: String): Long = get(key)?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L

    /**
     * A missing limits object becomes an empty JsonObject, so all three limits come out as 0
     * rather than failing.
     */
    fun parseTeamsPage(json: JsonObject): TeamsPage {
        val limitsObj = json.getObject("limits") ?: JsonObject()
        return TeamsPage(
            teams = json.getObjectList("teams").map(::parseTeam),
            invites = json.getObjectList("invites").map { inv ->
                val from = inv.getObject("from") ?: JsonObject()
                // An invite with no role defaults to "editor". A missing "from" object gives a
                // null fromName and an empty fromEmail.
                MyInvite(
                    id = inv.getString("id").orEmpty(),
                    teamName = inv.getString("teamName").orEmpty(),
                    role = inv.getString("role") ?: "editor",
                    fromName = from.getString("name"),
                    fromEmail = from.getString("email").orEmpty(),
                )
            },
            canCreate = json.getBoolean("canCreate"),
            limits = Limits(
                teams = limitsObj.getLong("teams").toInt(),
                teamMembers = limitsObj.getLong("teamMembers").toInt(),
                owned = limitsObj.getLong("owned").toInt(),
            ),
        )
    }

    /**
     * A team with no role defaults to "viewer", unlike invites, which default to "editor". The
     * owner's role is forced to "owner" whatever the JSON says. A missing owner object yields a
     * Person with an empty userId and email.
     */
    fun parseTeam(json: JsonObject): Team = Team(
        id = json.getString("id").orEmpty(),
        name = json.getString("name").orEmpty(),
        role = json.getString("role") ?: "viewer",
        active = json.getBoolean("active"),
        owner = parsePerson(json.getObject("owner") ?: JsonObject(), role = "owner"),
        members = json.getObjectList("members").map { parsePerson(it) },
        invites = json.getObjectList("invites").map { inv ->
            Invite(
                id = inv.getString("id").orEmpty(),
                email = inv.getString("email").orEmpty(),
                role = inv.getString("role") ?: "editor",
            )
        },
        apps = json.getObjectList("apps").map { app ->
            TeamApp(
                id = app.getString("id").orEmpty(),
                localId = app.getString("localId").orEmpty(),
                name = app.getString("name").orEmpty(),
                kind = app.getString("kind").orEmpty(),
                sizeBytes = app.getLong("sizeBytes"),
                updatedAt = CloudJsonParser.parseInstantMillis(app.getString("updatedAt")),
                readOnly = app.getBoolean("readOnly"),
                updatedByName = app.getObject("updatedBy")?.getString("name"),
            )
        },
    )

    /**
     * The default role is computed from the same json argument: "viewer" when the key is absent.
     * The "app" object is looked up separately for id and name, so when it is missing both come
     * out null.
     */
    fun parsePerson(json: JsonObject, role: String = json.getString("role") ?: "viewer"): Person =
        Person(
            userId = json.getString("userId").orEmpty(),
            name = json.getString("name"),
            email = json.getString("email").orEmpty(),
            role = role,
            online = json.getBoolean("online"),
            lastSeen = CloudJsonParser.parseInstantMillis(json.getString("lastSeen")),
            screen = json.getString("screen"),
            platform = json.getString("platform"),
            appId = json.getObject("app")?.getString("id"),
            appName = json.getObject("app")?.getString("name"),
        )

    // ── Presentation helpers ──────────────────────────────────────────────

    fun getRoleLabel(ctx: Context, role: String): String = ctx.getString(
        when (role) {
            "admin" -> ResourceIds.resourceIdRoleLabelAdmin
            "editor" -> ResourceIds.resourceIdRoleLabelEditor
            else -> ResourceIds.resourceIdRoleLabelDefault
        },
    )

    /**
     * Unlike getRoleLabel, this has its own entry for "owner". There, "owner" falls through to the
     * default label.
     */
    fun getRoleDescription(ctx: Context, role: String): String = ctx.getString(
        when (role) {
            "admin" -> ResourceIds.resourceIdRoleAdmin
            "editor" -> ResourceIds.resourceIdRoleEditor
            "owner" -> ResourceIds.resourceIdRoleOwner
            else -> ResourceIds.resourceIdRoleUnknown
        },
    )

    /** Describes when the person was last online. */
    fun formatLastSeen(ctx: Context, person: Person): String = when {
        // Online is checked first, so lastSeen is ignored while the person is online.
        person.online -> ctx.getString(ResourceIds.resourceIdOnlineNow)
        // A lastSeen of 0 or less is shown as never seen, not as a relative time.
        person.lastSeen <= 0L -> ctx.getString(ResourceIds.resourceIdLastSeenNever)
        else -> ctx.getString(ResourceIds.resourceIdLastSeenAgo, CloudDialogs.formatRelativeTime(person.lastSeen))
    }

    /** Describes the screen an online person is on; null when the person is offline. */
    fun describeScreen(ctx: Context, person: Person): String? {
        // Offline people get null, so callers can leave the screen line out entirely.
        if (!person.online) return null
        // Wraps the app name in typographic double quotes. A null appName leaves app null, which
        // selects the unnamed variants below.
        val app = person.appName?.let { "\u201c$it\u201d" }
        // "editor" and "build" have their own unnamed strings. "preview" and "publish" without an
        // app name fall back to the default description. The other known screens ignore the app
        // name, and a null or unknown screen gives the default.
        return when (person.screen) {
            "editor" -> app?.let { ctx.getString(ResourceIds.resourceIdDescribeEditorNamed, it) } ?: ctx.getString(ResourceIds.resourceIdDescribeEditor)
            "build" -> app?.let { ctx.getString(ResourceIds.resourceIdDescribeBuildNamed, it) } ?: ctx.getString(ResourceIds.resourceIdDescribeBuild)
            "preview" -> app?.let { ctx.getString(ResourceIds.resourceIdDescribePreviewNamed, it) } ?: ctx.getString(ResourceIds.resourceIdDescribeDefault)
            "publish" -> app?.let { ctx.getString(ResourceIds.resourceIdDescribePublishNamed, it) } ?: ctx.getString(ResourceIds.resourceIdDescribeDefault)
            "my_apps" -> ctx.getString(ResourceIds.resourceIdDescribeMyApps)
            "create" -> ctx.getString(ResourceIds.resourceIdDescribeCreate)
            "settings" -> ctx.getString(ResourceIds.resourceIdDescribeSettings)
            "teams" -> ctx.getString(ResourceIds.resourceIdDescribeTeams)
            "home" -> ctx.getString(ResourceIds.resourceIdDescribeHome)
            "ai_chat" -> ctx.getString(ResourceIds.resourceIdDescribeAiChat)
            "cloud" -> ctx.getString(ResourceIds.resourceIdDescribeCloud)
            else -> ctx.getString(ResourceIds.resourceIdDescribeDefault)
        }
    }
}
