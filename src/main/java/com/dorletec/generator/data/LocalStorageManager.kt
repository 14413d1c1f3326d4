package com.dorletec.generator.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * The app's local store, prefs file `web2apk_local_storage`: entitlement flags set by the payment
 * code after a purchase.
 *
 * It also holds the typed project store (web, zip, single-HTML and media projects), the history
 * of generated files and the per-install user id. Each project kind and the history are one JSON
 * array each, written with Gson; the models name their keys with `@SerializedName`.
 */
class LocalStorageManager(context: Context) {

    companion object {
        private const val PREFS = "web2apk_local_storage"
        private const val KEY_PREMIUM = "premium_unlocked"
        private const val KEY_UNLIMITED_APK = "unlimited_apk_unlocked"
        private const val KEY_PRO_PLAN = "pro_plan_unlocked"
        private const val KEY_IN_APP_SELLING = "inapp_selling_unlocked"
        private const val KEY_SPECIAL_PLAN = "special_plan_unlocked"
        private const val KEY_FREE_TRIAL = "free_trial_unlocked"
        private const val KEY_DODO_PRO = "dodo_pro_unlocked"
        private const val KEY_DODO_PRO_EMAIL = "dodo_pro_email"
        private const val KEY_PREMIUM_TOKEN = "premium_purchase_token"
        private const val KEY_PREMIUM_ORDER_ID = "premium_order_id"
        private const val KEY_ADMOB_LEGACY = "admob_legacy_access"
        private const val KEY_ADMOB_LEGACY_REASON = "admob_legacy_access_reason"
        private const val KEY_CACHED_AI_CREDITS = "cached_ai_credits"
        private const val KEY_PROMAX_BONUS_TOKEN = "promax_bonus_redeemed_token"
        private const val KEY_USER_ID = "appmint_user_id"
        private const val KEY_TOTAL_GENERATED = "total_generated"
        /** Prefix of the per-package fingerprint that SigningKeyManager.loadStoredFingerprints reads. */
        private const val KEY_CUSTOM_SIGNING_FP = "custom_signing_fp_"
        private const val KEY_WEB_PROJECTS = "web_projects"
        private const val KEY_ZIP_PROJECTS = "zip_projects"
        private const val KEY_HTML_PROJECTS = "single_html_projects"
        private const val KEY_MEDIA_PROJECTS = "media_projects"
        private const val KEY_GENERATED_APPS = GeneratedAppData.COLLECTION_NAME
        private const val KEY_SAVED_CONFIG = "saved_config_"

        private val gson = Gson()
        /** One lock for every read-modify-write of a list, across instances. */
        private val lock = Any()
    }

    /** Every stored project and generated file at one moment, the input of the project index. */
    data class ProjectSnapshot(
        val web: List<WebProject>,
        val zip: List<ZipProject>,
        val html: List<SingleHtmlProject>,
        val media: List<MediaProject>,
        val generatedApps: List<GeneratedAppData>,
    )

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun hasPremiumAccess(): Boolean = prefs.getBoolean(KEY_PREMIUM, false)
    fun hasUnlimitedApkAccess(): Boolean = prefs.getBoolean(KEY_UNLIMITED_APK, false)
    fun hasProPlanAccess(): Boolean = prefs.getBoolean(KEY_PRO_PLAN, false)
    fun hasInAppSellingAccess(): Boolean = prefs.getBoolean(KEY_IN_APP_SELLING, false)
    fun hasSpecialPlanAccess(): Boolean = prefs.getBoolean(KEY_SPECIAL_PLAN, false)
    fun hasFreeTrialAccess(): Boolean = prefs.getBoolean(KEY_FREE_TRIAL, false)
    fun hasDodoPro(): Boolean = prefs.getBoolean(KEY_DODO_PRO, false)
    fun getDodoProEmail(): String? = prefs.getString(KEY_DODO_PRO_EMAIL, null)
    fun getPremiumPurchaseToken(): String? = prefs.getString(KEY_PREMIUM_TOKEN, null)
    fun getPremiumOrderId(): String? = prefs.getString(KEY_PREMIUM_ORDER_ID, null)

    /** Any paid plan removes ads. */
    fun isAdFree(): Boolean =
        hasPremiumAccess() || hasUnlimitedApkAccess() || hasProPlanAccess() || hasInAppSellingAccess()

    // ── Entitlement setters ─────────────────────────────────────────────────

    /**
     * Sets the premium flag. A non-null [token] or order id is stored; a Dodo [reference] is kept
     * as the order id when no [orderId] is given. Turning the flag off keeps the stored ids.
     */
    fun setPremiumAccess(enabled: Boolean, token: String? = null, orderId: String? = null, reference: String? = null) {
        prefs.edit().apply {
            putBoolean(KEY_PREMIUM, enabled)
            token?.let { putString(KEY_PREMIUM_TOKEN, it) }
            (orderId ?: reference)?.let { putString(KEY_PREMIUM_ORDER_ID, it) }
        }.apply()
    }

    fun setProPlanAccess(enabled: Boolean) = prefs.edit().putBoolean(KEY_PRO_PLAN, enabled).apply()

    // The purchase token of each plan is kept under "<flag key>_token" when given.
    fun setUnlimitedApkAccess(enabled: Boolean, token: String? = null) = setFlag(KEY_UNLIMITED_APK, enabled, token)
    fun setSpecialPlanAccess(enabled: Boolean, token: String? = null) = setFlag(KEY_SPECIAL_PLAN, enabled, token)
    fun setInAppSellingAccess(enabled: Boolean, token: String? = null) = setFlag(KEY_IN_APP_SELLING, enabled, token)
    fun setFreeTrialAccess(enabled: Boolean, token: String? = null) = setFlag(KEY_FREE_TRIAL, enabled, token)

    private fun setFlag(key: String, enabled: Boolean, token: String?) {
        prefs.edit().apply {
            putBoolean(key, enabled)
            token?.let { putString("${key}_token", it) }
        }.apply()
    }

    /** Sets the Dodo Pro flag; a non-null [email] replaces the stored one, null keeps it. */
    fun setDodoPro(enabled: Boolean, email: String? = null) {
        prefs.edit().apply {
            putBoolean(KEY_DODO_PRO, enabled)
            email?.let { putString(KEY_DODO_PRO_EMAIL, it) }
        }.apply()
    }

    /**
     * Records that a purchase made before the ads cutover keeps legacy ad-free access, with the
     * [reason] for diagnostics. The flag is never cleared by the ownership sync.
     */
    fun grantAdMobLegacyAccess(reason: String) {
        prefs.edit().putBoolean(KEY_ADMOB_LEGACY, true).putString(KEY_ADMOB_LEGACY_REASON, reason).apply()
    }

    /** Last AI-credit balance the credits server confirmed; -1 marks it unknown. */
    fun setCachedAiCredits(credits: Int) = prefs.edit().putInt(KEY_CACHED_AI_CREDITS, credits).apply()
    fun getCachedAiCredits(): Int = prefs.getInt(KEY_CACHED_AI_CREDITS, -1)

    /** Purchase token whose Pro-Max credit bonus was already redeemed, or null. */
    fun getProMaxBonusRedeemedToken(): String? = prefs.getString(KEY_PROMAX_BONUS_TOKEN, null)
    fun setProMaxBonusRedeemedToken(token: String) = prefs.edit().putString(KEY_PROMAX_BONUS_TOKEN, token).apply()

    // ── Identity ────────────────────────────────────────────────────────────

    /** The per-install user id sent to the backend; a random UUID made on first read and kept. */
    val appMintUserId: String
        @JvmName("appMintUserId") get() = synchronized(lock) {
            prefs.getString(KEY_USER_ID, null)?.takeIf { it.isNotBlank() }
                ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_USER_ID, it).apply() }
        }

    fun getAppMintUserId(): String = appMintUserId

    /** SHA-256 fingerprint of the custom signing key last used for [packageName], or null. */
    fun getCustomSigningFingerprint(packageName: String): String? =
        prefs.getString(KEY_CUSTOM_SIGNING_FP + packageName, null)?.takeIf { it.isNotBlank() }

    // ── Generated files ─────────────────────────────────────────────────────

    /** Adds one to the count of generated apps and returns the new total. */
    fun incrementTotalGenerated(): Int = synchronized(lock) {
        (prefs.getInt(KEY_TOTAL_GENERATED, 0) + 1).also { prefs.edit().putInt(KEY_TOTAL_GENERATED, it).apply() }
    }

    /**
     * Appends [app] to the history. Files of one build may share an id, so nothing is replaced; an
     * entry without an id gets a random one so that it can be deleted on its own.
     */
    fun saveGeneratedApp(app: GeneratedAppData) {
        val entry = if (app.id.isBlank()) app.copy(id = UUID.randomUUID().toString()) else app
        update<GeneratedAppData>(KEY_GENERATED_APPS) { it + entry }
    }

    /** The history, oldest first. */
    fun getGeneratedApps(): List<GeneratedAppData> = readList(KEY_GENERATED_APPS)

    /** Removes every history entry with [id]. */
    fun deleteGeneratedApp(id: String) = update<GeneratedAppData>(KEY_GENERATED_APPS) { list -> list.filter { it.id != id } }

    /** The builder's saved settings of the app [config] builds, kept per package (Gson JSON). */
    fun saveConfig(config: com.dorletec.generator.ApkConfig) {
        prefs.edit().putString(KEY_SAVED_CONFIG + config.packageName, gson.toJson(config)).apply()
    }

    /** The settings saved for [packageName], or null. */
    fun getSavedConfig(packageName: String): com.dorletec.generator.ApkConfig? =
        com.dorletec.generator.ApkConfig.fromJsonSafe(prefs.getString(KEY_SAVED_CONFIG + packageName, null))

    // ── Projects ────────────────────────────────────────────────────────────

    fun getWebProjectById(id: String): WebProject? = readList<WebProject>(KEY_WEB_PROJECTS).firstOrNull { it.id == id }
    fun findWebProjectByPackage(packageName: String): WebProject? =
        readList<WebProject>(KEY_WEB_PROJECTS).filter { it.packageName == packageName }.maxByOrNull { it.updatedAt }
    fun saveWebProject(project: WebProject) = upsert(KEY_WEB_PROJECTS, project) { it.id }
    fun deleteWebProject(id: String) = update<WebProject>(KEY_WEB_PROJECTS) { list -> list.filter { it.id != id } }

    /** Stored zip projects in the order they were first saved. */
    fun getZipProjects(): List<ZipProject> = readList(KEY_ZIP_PROJECTS)
    fun getZipProjectById(id: String): ZipProject? = getZipProjects().firstOrNull { it.id == id }
    fun findZipProjectByPackage(packageName: String): ZipProject? =
        getZipProjects().filter { it.packageName == packageName }.maxByOrNull { it.updatedAt }
    fun saveZipProject(project: ZipProject) = upsert(KEY_ZIP_PROJECTS, project) { it.id }
    fun deleteZipProject(id: String) = update<ZipProject>(KEY_ZIP_PROJECTS) { list -> list.filter { it.id != id } }

    fun getSingleHtmlProjects(): List<SingleHtmlProject> = readList(KEY_HTML_PROJECTS)
    fun getSingleHtmlProjectById(id: String): SingleHtmlProject? = getSingleHtmlProjects().firstOrNull { it.id == id }
    fun saveSingleHtmlProject(project: SingleHtmlProject) = upsert(KEY_HTML_PROJECTS, project) { it.id }
    fun deleteSingleHtmlProject(id: String) = update<SingleHtmlProject>(KEY_HTML_PROJECTS) { list -> list.filter { it.id != id } }

    fun getMediaProjectById(id: String): MediaProject? = readList<MediaProject>(KEY_MEDIA_PROJECTS).firstOrNull { it.id == id }
    fun findMediaProjectByPackage(packageName: String): MediaProject? =
        readList<MediaProject>(KEY_MEDIA_PROJECTS).filter { it.packageName == packageName }.maxByOrNull { it.updatedAt }
    fun saveMediaProject(project: MediaProject) = upsert(KEY_MEDIA_PROJECTS, project) { it.id }
    fun deleteMediaProject(id: String) = update<MediaProject>(KEY_MEDIA_PROJECTS) { list -> list.filter { it.id != id } }

    /** All four project lists and the history, read under one lock so they agree with each other. */
    fun snapshotAllProjects(): ProjectSnapshot = synchronized(lock) {
        ProjectSnapshot(
            readList(KEY_WEB_PROJECTS), readList(KEY_ZIP_PROJECTS), readList(KEY_HTML_PROJECTS),
            readList(KEY_MEDIA_PROJECTS), readList(KEY_GENERATED_APPS),
        )
    }

    // A missing, empty or unreadable list reads as empty; a record missing a key keeps the model's
    // default for it (the models have no-argument constructors).
    private inline fun <reified T> readList(key: String): List<T> {
        val json = prefs.getString(key, null) ?: return emptyList()
        return try {
            gson.fromJson<List<T>>(json, object : TypeToken<List<T>>() {}.type).orEmpty().filterNotNull()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private inline fun <reified T> update(key: String, change: (List<T>) -> List<T>) = synchronized(lock) {
        prefs.edit().putString(key, gson.toJson(change(readList(key)))).apply()
    }

    /** Replaces the record with the same id in place, or appends a new one. */
    private inline fun <reified T> upsert(key: String, item: T, crossinline id: (T) -> String) =
        update<T>(key) { list ->
            if (list.any { id(it) == id(item) }) list.map { if (id(it) == id(item)) item else it } else list + item
        }
}
