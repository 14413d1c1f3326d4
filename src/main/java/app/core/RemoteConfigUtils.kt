package app.core

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Pure (side-effect-free) helpers for the remote-config JSON contract.
 */
internal object RemoteConfigUtils {

    // Lenient JSON helpers: a missing or mistyped field degrades to a default
    // instead of failing the whole parse.
    fun JsonObject.getStringField(key: String): String =
        if (has(key) && get(key)?.isJsonPrimitive == true) get(key).asString else ""

    fun JsonObject.getLongField(key: String): Long =
        try {
            // A non-numeric primitive such as "soon" makes asLong throw, so the value becomes 0
            // instead.
            if (has(key) && get(key)?.isJsonPrimitive == true) get(key).asLong else 0L
        } catch (e: Exception) {
            0L
        }

    fun JsonObject.getObjectField(key: String): JsonObject? =
        if (has(key) && get(key)?.isJsonObject == true) getAsJsonObject(key) else null

    /**
     * Only a real JSON boolean true counts; the string "true" reads as false.
     */
    fun JsonObject.isFlagEnabled(key: String): Boolean =
        has(key) && get(key)?.isJsonPrimitive == true && get(key).asJsonPrimitive.isBoolean && get(key).asBoolean

    /**
     * Parses the remote-config JSON; returns null when it is blank, malformed
     * or has no "features" object.
     */
    fun parseConfig(json: String?): RemoteConfig? {
        if (json.isNullOrBlank()) return null
        // Any exception, such as a non-object root, makes the whole result null.
        return try {
            val root = JsonParser.parseString(json).asJsonObject
            if (!(root.has("features") && root.get("features")?.isJsonObject == true)) return null
            val rawFeatures = root.getAsJsonObject("features")
            // Feature values that are not JSON booleans are dropped, not treated as false.
            val features = rawFeatures.entrySet()
                .filter { (_, v) -> v.isJsonPrimitive && v.asJsonPrimitive.isBoolean }
                .associate { (k, v) -> k to v.asBoolean }
            val maintenance = root.getObjectField("maintenance")
            val update = root.getObjectField("update")
            val device = root.getObjectField("device")
            val announcements = if (root.has("announcements") && root.get("announcements")?.isJsonArray == true) {
                val arr = root.getAsJsonArray("announcements")
                val list = mutableListOf<Announcement>()
                for (item in arr) {
                    if (!item.isJsonObject) continue
                    val a = item.asJsonObject
                    val id = a.getStringField("id")
                    val title = a.getStringField("title")
                    // Entries without an id or title are skipped, since seen-tracking keys on id.
                    if (id.isEmpty() || title.isEmpty()) continue
                    // Any style other than "banner", including a missing one, becomes "dialog". A
                    // missing "once" means true; present, only a boolean true keeps it.
                    list += Announcement(
                        id = id,
                        title = title,
                        body = a.getStringField("body"),
                        style = when (a.getStringField("style")) {
                            "banner" -> "banner"
                            else -> "dialog"
                        },
                        ctaLabel = a.getStringField("ctaLabel"),
                        ctaUrl = a.getStringField("ctaUrl"),
                        startAt = a.getLongField("startAt"),
                        endAt = a.getLongField("endAt"),
                        once = !a.has("once") || a.isFlagEnabled("once"),
                    )
                }
                list
            } else emptyList()
            // A missing maintenance, update or device object yields false, empty or 0 fields.
            RemoteConfig(
                features = features,
                pausedMessage = root.getStringField("pausedMessage"),
                maintenanceEnabled = maintenance?.isFlagEnabled("enabled") == true,
                maintenanceTitle = maintenance?.getStringField("title").orEmpty(),
                maintenanceMessage = maintenance?.getStringField("message").orEmpty(),
                minVersionCode = update?.getLongField("minVersionCode") ?: 0L,
                recommendedVersionCode = update?.getLongField("recommendedVersionCode") ?: 0L,
                updateTitle = update?.getStringField("title").orEmpty(),
                updateMessage = update?.getStringField("message").orEmpty(),
                announcements = announcements,
                isSuspended = device?.isFlagEnabled("suspended") == true,
                suspendReason = device?.getStringField("suspendReason").orEmpty(),
                grantPlan = device?.getStringField("grantPlan").orEmpty(),
                grantUntil = device?.getLongField("grantUntil") ?: 0L,
            )
        } catch (e: Exception) { null }
    }

    /** Returns null when none of [features] is blocked, or the message to show when one is. */
    fun featureBlockMessage(cfg: RemoteConfig, features: List<String>): String? {
        // Suspension only blocks "ai_generation" and is reported before any paused feature.
        if ("ai_generation" in features && cfg.isSuspended) {
            return cfg.suspendReason.ifBlank { "AI features are suspended for this device. Please contact support." }
        }
        // One disabled feature blocks the whole list; an empty list is never blocked.
        if (features.any { !cfg.isFeatureEnabled(it) }) {
            return cfg.pausedMessage.ifBlank { "This feature is temporarily paused. Please try again later." }
        }
        return null
    }

    /** Maps an activity class name to the remote features it depends on. */
    fun getRequiredFeatures(activityClassName: String, importSource: String?): List<String> =
        when (activityClassName.substringAfterLast('.')) {
            "PushNotificationsActivity" -> listOf("push_center")
            "SingleHtmlUpdaterActivity" -> listOf("builds")
            "AiAppCreationActivity" -> listOf("ai_generation")
            "WebApkUpdaterActivity" -> listOf("builds")
            "ZipApkUpdaterActivity" -> listOf("builds")
            "RemoteUpdateActivity" -> listOf("remote_update")
            "MainActivity" ->
                if (!importSource.isNullOrBlank()) listOf("imports", "builds") else listOf("builds")
            "RemoteUpdateEditorActivity" -> listOf("remote_update")
            "UpdateAppActivity" -> listOf("builds")
            else -> emptyList()
        }

    fun isAllowedUrl(url: String): Boolean {
        return url.trim().lowercase().let {
            it.startsWith("https://") || it.startsWith("http://") || it.startsWith("market://")
        }
    }

    fun shouldFetchConfig(lastFetchAt: Long, lastAttemptAt: Long, now: Long, registrationDue: Boolean): Boolean {
        // A try within the last 5 minutes suppresses fetching, even when registration is due. An
        // attempt at 0 and now at 240,000 returns false. A clock set back does not suppress.
        if (lastAttemptAt > 0 && now >= lastAttemptAt && (now - lastAttemptAt) < 5L * 60_000L) return false
        if (registrationDue) return true
        // Refetch after 30 minutes (1,800,000 ms), when never fetched, or when the clock went
        // backwards.
        return lastFetchAt <= 0 || now < lastFetchAt || (now - lastFetchAt) >= 30L * 60_000L
    }

    fun shouldShowNotice(cfg: RemoteConfig, lastShownAt: Long, lastShownVc: Long, now: Long): Boolean {
        // A new recommended version shows at once, bypassing the daily limit.
        if (lastShownVc != cfg.recommendedVersionCode) return true
        if (lastShownAt <= 0 || now < lastShownAt) return true
        // 24 hours is 86,400,000 ms.
        return (now - lastShownAt) >= 24L * 60L * 60_000L
    }

    /**
     * Returns why a device registration is due (first run, changed versionCode,
     * or the last one is 20 hours old or dated in the future), or null if none is.
     */
    fun getRegistrationReason(lastRegAt: Long, lastRegVc: Long, currentVc: Long, now: Long): RegistrationReason? = when {
        lastRegAt <= 0 -> RegistrationReason.FIRST
        lastRegVc != currentVc -> RegistrationReason.VERSION_CHANGE
        // 72,000,000 ms is 20 hours.
        now < lastRegAt || (now - lastRegAt) >= 72_000_000L -> RegistrationReason.HEARTBEAT
        else -> null
    }

    /**
     * Builds the JSON body describing this device; [reg] is sent as the `reg` flag.
     * Install and update times are only included when known.
     */
    fun buildDeviceParams(info: DeviceInfo, reg: Boolean): String = JsonObject().apply {
        addProperty("deviceId", info.deviceId)
        addProperty("versionCode", info.versionCode)
        addProperty("versionName", info.versionName)
        // Zero or negative times are left out of the body.
        if (info.installTime > 0) addProperty("installTime", info.installTime)
        if (info.updateTime > 0) addProperty("updateTime", info.updateTime)
        addProperty("sdk", info.sdk)
        addProperty("osRelease", info.osRelease)
        addProperty("make", info.make)
        addProperty("model", info.model)
        addProperty("locale", info.locale)
        addProperty("timezone", info.timezone)
        addProperty("plan", info.plan)
        addProperty("installSource", info.installSource)
        addProperty("reg", reg)
    }.toString()

    fun getUpdateMode(currentVc: Long, cfg: RemoteConfig): PromptMode = when {
        // FORCE is checked first. With min 6 and recommended 8, version 5 gives FORCE and 7 gives
        // SOFT. A threshold of 0 turns that check off.
        cfg.minVersionCode > 0 && currentVc < cfg.minVersionCode -> PromptMode.FORCE
        cfg.recommendedVersionCode > 0 && currentVc < cfg.recommendedVersionCode -> PromptMode.SOFT
        else -> PromptMode.NONE
    }

    /**
     * Filters remote-config announcements to those that should be displayed to the user.
     * Excludes announcements that are outside their time window or already seen (once=true).
     */
    fun filterAnnouncements(cfg: RemoteConfig, seen: Set<String>, now: Long): List<Announcement> {
        return cfg.announcements.filter { a ->
            (a.startAt <= 0 || a.startAt <= now) &&
            (a.endAt <= 0 || a.endAt > now) &&
            (!a.once || a.id !in seen)
        }
    }

    /**
     * Returns the granted plan in lower case while the grant is active, otherwise an
     * empty string. A `grantUntil` of 0 or less means the grant does not expire.
     */
    fun getLiveValue(cfg: RemoteConfig, now: Long): String {
        if (cfg.grantPlan.isBlank()) return ""
        // A grant whose grantUntil equals now has already expired.
        if (cfg.grantUntil > 0 && cfg.grantUntil <= now) return ""
        return cfg.grantPlan.lowercase()
    }
}
