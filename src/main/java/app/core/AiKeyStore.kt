package app.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject

/**
 * The constructor is private, so the only way to get a store is through the companion, which
 * builds it once from the application context.
 */
class AiKeyStore private constructor(private val prefs: SharedPreferences) {

    companion object {
        @Volatile private var instance: AiKeyStore? = null

        // Prefs criptografadas; se a criação falhar, cai para prefs comuns.
        private fun createPreferences(context: Context): SharedPreferences {
            return try {
                // The master key and the encrypted file both come from the Jetpack security
                // library; any exception from either step sends control to the catch branch.
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context,
                    "ai_keys_secure",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (_: Exception) {
                // The two files have different names, so values written while running on one of
                // them are not found when the store is later opened on the other.
                context.getSharedPreferences("ai_keys_plain", Context.MODE_PRIVATE)
            }
        }

        /**
         * Same single instance as getInstance; both names lead to the same double-checked
         * creation.
         */
        fun of(context: Context): AiKeyStore = getInstance(context)

        /** The store if a screen already opened it, else null (for code that has no context). */
        fun peek(): AiKeyStore? = instance

        fun getInstance(context: Context): AiKeyStore {
            // Double-checked locking: the first read skips the lock once the store exists, and the
            // second read inside the lock stops two threads that both saw null from each building
            // a store.
            return instance ?: synchronized(this) {
                // applicationContext is used so the singleton does not hold on to the Activity or
                // other short-lived context passed in.
                instance ?: AiKeyStore(createPreferences(context.applicationContext)).also { instance = it }
            }
        }
    }

    /**
     * Keys are stored per provider under "key_<enum name>", so renaming an enum constant orphans
     * its saved key.
     */
    fun setProviderKey(provider: AiProvider, key: String) {
        prefs.edit().putString(getProviderKeyName(provider), key.trim()).apply()
    }

    fun getProviderKey(provider: AiProvider): String? = getString(getProviderKeyName(provider))

    /**
     * A key saved as only whitespace is trimmed to empty, and getString turns empty into null, so
     * this reports false for it.
     */
    fun hasProviderKey(provider: AiProvider): Boolean = getProviderKey(provider) != null

    /**
     * The validated flag is separate from the key itself; setting a new key does not reset it, so
     * callers that change the key must clear it themselves.
     */
    fun isProviderValidated(provider: AiProvider): Boolean = prefs.getBoolean(getValidatedKeyName(provider), false)

    fun setProviderValidated(provider: AiProvider, validated: Boolean) {
        prefs.edit().putBoolean(getValidatedKeyName(provider), validated).apply()
    }

    fun setProviderModel(provider: AiProvider, modelId: String) {
        prefs.edit().putString(getProviderModelKey(provider), modelId).apply()
    }

    fun getProviderModel(provider: AiProvider): String? = getString(getProviderModelKey(provider))

    fun setActiveProvider(value: AiProvider) {
        prefs.edit().putString("active_provider", value.name).apply()
    }

    val activeProvider: AiProvider
        get() {
            val name = prefs.getString("active_provider", null)
            // Falls back to APPMINT when nothing has been saved, and also when fromName returns
            // null for the stored name.
            return name?.let { AiProvider.fromName(it) } ?: AiProvider.APPMINT
        }

    /**
     * Fixed per-provider caps; any provider other than APPMINT and GROQ gets 8,192.
     */
    fun getMaxTokens(provider: AiProvider): Int = when (provider) {
        AiProvider.APPMINT -> 24_576
        AiProvider.GROQ -> 7_500
        else -> 8_192
    }

    // ── Supabase ───────────────────────────────────────────────────────────

    fun setSupabaseEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("supabase_enabled", enabled).apply()
    }

    val isSupabaseEnabled: Boolean
        get() = prefs.getBoolean("supabase_enabled", false)

    fun setSupabaseUrl(url: String) {
        prefs.edit().putString("supabase_url", url.trim()).apply()
    }

    val supabaseUrl: String?
        get() = getString("supabase_url")

    fun setSupabaseAnonKey(key: String) {
        putTrimmed("supabase_anon_key", key)
    }

    val supabaseAnonKey: String?
        get() = getString("supabase_anon_key")

    /**
     * All three must hold: the enabled flag, and non-blank URL and anon key. Most integration
     * ready checks below depend on this.
     */
    fun isSupabaseReady(): Boolean =
        isSupabaseEnabled && supabaseUrl != null && supabaseAnonKey != null

    // Token de acesso pessoal (PAT) do Supabase
    fun setPat(token: String) {
        // Stored trimmed; getValidAccessToken returns this value whenever no fresh OAuth access
        // token is available.
        prefs.edit().putString("supabase_pat", token.trim()).apply()
    }

    val pat: String?
        get() = getString("supabase_pat")

    // Tokens OAuth do Supabase (access, refresh e expiração), guardados separados do PAT.
    fun saveOauthTokens(accessToken: String, refreshToken: String, expiresAtMs: Long) {
        // All three values go into one editor, so a single apply writes them together.
        prefs.edit()
            .putString("supabase_oauth_access", accessToken.trim())
            .putString("supabase_oauth_refresh", refreshToken.trim())
            .putLong("supabase_oauth_expires_at_ms", expiresAtMs)
            .apply()
    }

    /** Access token OAuth, ou null se ausente. */
    val oauthAccessToken: String?
        get() = getString("supabase_oauth_access")

    val oauthRefreshToken: String?
        get() = getString("supabase_oauth_refresh")

    val oauthExpiresAtMs: Long
        get() = prefs.getLong("supabase_oauth_expires_at_ms", 0L)

    fun clearOauth() {
        // Also drops the pending state and verifier, so an OAuth flow still in progress cannot be
        // completed after this call.
        prefs.edit()
            .remove("supabase_oauth_access")
            .remove("supabase_oauth_refresh")
            .remove("supabase_oauth_expires_at_ms")
            .remove("supabase_oauth_pending_state")
            .remove("supabase_oauth_pending_verifier")
            .apply()
    }

    /** state e verifier PKCE pendentes do fluxo OAuth. */
    fun setOauthPending(state: String, verifier: String) {
        // Not trimmed, unlike most setters here; whatever was generated is stored exactly and read
        // back unchanged.
        prefs.edit()
            .putString("supabase_oauth_pending_state", state)
            .putString("supabase_oauth_pending_verifier", verifier)
            .apply()
    }

    val pendingOauthState: String?
        get() = getString("supabase_oauth_pending_state")

    val pendingVerifier: String?
        get() = getString("supabase_oauth_pending_verifier")

    fun clearOauthPending() {
        // Leaves any saved access and refresh tokens in place; only clearOauth removes those.
        prefs.edit()
            .remove("supabase_oauth_pending_state")
            .remove("supabase_oauth_pending_verifier")
            .apply()
    }

    fun isSupabaseSelfHosted(): Boolean = prefs.getBoolean("supabase_self_hosted", false)

    fun setSupabaseSelfHosted(selfHosted: Boolean) {
        prefs.edit().putBoolean("supabase_self_hosted", selfHosted).apply()
    }

    /** Service role key do projeto Supabase. */
    fun setServiceRoleKey(key: String) {
        prefs.edit().putString("supabase_service_role_key", key.trim()).apply()
    }

    val serviceRoleKey: String?
        get() = getString("supabase_service_role_key")

    /**
     * Access token OAuth válido com >= [minRemainingMs] de folga, senão o PAT.
     * Sem OAuth → devolve o PAT.
     */
    fun getValidAccessToken(minRemainingMs: Long = 60_000L): String? {
        // Reads the token first; the expiry value is read separately and is 0 when none was ever
        // saved.
        val access = oauthAccessToken
        // An expiry of 0 counts as never expiring. Example: with expiry = now + 30,000 and the
        // default 60,000 margin, now + 60,000 < now + 30,000 is false, so the PAT is returned
        // instead.
        val fresh = access != null && (oauthExpiresAtMs == 0L || System.currentTimeMillis() + minRemainingMs < oauthExpiresAtMs)
        // If the OAuth token is stale and no PAT is saved, the result is null.
        return if (fresh) access else pat
    }

    /**
     * Schema do app ativo; null ou vazio remove o valor salvo.
     */
    fun setActiveSchema(schema: String?) {
        // Both branches edit the same editor and one apply commits whichever was chosen.
        prefs.edit().apply {
            if (schema.isNullOrBlank()) remove("supabase_active_schema")
            else putString("supabase_active_schema", schema.trim())
        }.apply()
    }

    fun getActiveSchema(): String? = getString("supabase_active_schema")

    // Projetos Supabase por app (ref, nome e schema), guardados em JSON por appKey.
    fun getAppProject(appKey: String): Pair<String, String>? {
        // Blank app keys never have an entry, since saveAppProject refuses to write one.
        if (appKey.isBlank()) return null
        val proj = getAppProjects().optJSONObject(appKey) ?: return null
        // optString gives an empty string for a missing ref, which ifBlank turns into null so the
        // whole lookup fails.
        val ref = proj.optString("ref").ifBlank { null } ?: return null
        // Returns the pair (ref, name); when "name" is missing the ref is used as the name. The
        // schema is read separately by getAppSchema.
        return ref to proj.optString("name", ref)
    }

    /**
     * A blank app key or project ref makes this a silent no-op.
     */
    fun saveAppProject(appKey: String, projectRef: String, projectName: String, schemaName: String?) {
        if (appKey.isBlank() || projectRef.isBlank()) return
        // Reads the current map, replaces one entry and writes the whole JSON back; two concurrent
        // callers can overwrite each other's change.
        val map = getAppProjects()
        val proj = org.json.JSONObject().apply {
            put("ref", projectRef); put("name", projectName); put("", System.currentTimeMillis())
            // The schema field is only written when given, so getAppSchema returns null for
            // projects saved without one.
            if (!schemaName.isNullOrBlank()) put("schema", schemaName)
        }
        // Replaces any earlier entry for this appKey as a whole, not field by field.
        map.put(appKey, proj)
        prefs.edit().putString("supabase_app_projects_json", map.toString()).apply()
    }

    fun getAppSchema(appKey: String): String? {
        if (appKey.isBlank()) return null
        // A missing entry or a missing or blank "schema" field both give null.
        return getAppProjects().optJSONObject(appKey)?.optString("schema")?.ifBlank { null }
    }

    fun removeAppProject(appKey: String) {
        if (appKey.isBlank()) return
        val map = getAppProjects()
        // Writes only when the key existed, so removing an unknown app leaves preferences
        // untouched.
        if (map.has(appKey)) { map.remove(appKey); prefs.edit().putString("supabase_app_projects_json", map.toString()).apply() }
    }

    private fun getAppProjects(): org.json.JSONObject =
        prefs.getString("supabase_app_projects_json", null)?.let {
            // Text that fails to parse is treated as an empty map; the next save then replaces it
            // with only the new entry.
            try { org.json.JSONObject(it) } catch (_: Exception) { null }
        } ?: org.json.JSONObject()

    /** appKey -> schema_name ("appmint_<key>"). */
    fun toSchemaName(appKey: String): String? {
        // "default" is treated like a blank key and gets no schema name.
        if (appKey.isBlank() || appKey == "default") return null
        val sanitized = appKey.lowercase().replace(Regex(""), "_")
        if (sanitized.isBlank()) return null
        // Prefix plus at most 55 characters keeps the result at 8 + 55 = 63 characters or fewer.
        return "appmint_" + sanitized.take(55)
    }

    // ── Stripe ──────────────────────────────────────────────────────────────

    fun setStripeEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("stripe_enabled", enabled).apply()
    }

    val isStripeEnabled: Boolean
        get() = prefs.getBoolean("stripe_enabled", false)

    fun setStripePublishableKey(key: String) {
        prefs.edit().putString("stripe_publishable_key", key.trim()).apply()
    }

    val stripePublishableKey: String?
        get() = getString("stripe_publishable_key")

    // Chave secreta Stripe
    fun setStripeSecretKey(key: String) {
        putTrimmed("stripe_secret_key", key)
    }

    val stripeSecretKey: String?
        get() = getString("stripe_secret_key")

    fun setStripeMode(mode: String) {
        // Anything other than exactly "live", including "LIVE" or an empty string, is stored as
        // "test".
        prefs.edit().putString("stripe_mode", if (mode == "live") "live" else "test").apply()
    }

    /**
     * The elvis covers the platform type of getString; "test" is the result when nothing is
     * stored.
     */
    val stripeMode: String
        get() = prefs.getString("stripe_mode", "test") ?: "test"

    // Secret do webhook do Stripe, por modo (test/live).
    fun setStripeWebhookSecret(mode: String, secret: String) {
        // Each mode has its own key, so test and live secrets are kept side by side and switching
        // stripeMode does not lose either.
        prefs.edit().putString(getStripeWebhookKeyName(mode), secret.trim()).apply()
    }

    fun getStripeWebhookSecret(mode: String): String? =
        getString(getStripeWebhookKeyName(mode))

    /**
     * Maps any mode other than "live" to the test key, matching setStripeMode.
     */
    fun getStripeWebhookKeyName(mode: String): String =
        "stripe_webhook_secret_" + (if (mode == "live") "live" else "test")

    // ID da conta Stripe conectada; null ou vazio remove o valor salvo.
    fun setStripeAccountId(id: String?) {
        // Same pattern as setActiveSchema: null or blank removes, otherwise the trimmed id is
        // stored.
        prefs.edit().apply {
            if (id.isNullOrBlank()) remove("stripe_account_id") else putString("stripe_account_id", id.trim())
        }.apply()
    }

    val stripeAccountId: String?
        get() = getString("stripe_account_id")

    fun clearStripe() {
        // Removes both webhook secrets by name, so clearing does not depend on the current mode.
        prefs.edit()
            .remove("stripe_publishable_key")
            .remove("stripe_secret_key")
            .remove("stripe_mode")
            .remove("stripe_account_id")
            .remove("stripe_enabled")
            .remove(getStripeWebhookKeyName("test"))
            .remove(getStripeWebhookKeyName("live"))
            .apply()
    }

    /**
     * Requires the enabled flag, a publishable key and a ready Supabase; it does not look at the
     * secret key or webhook secrets.
     */
    val isStripeReady: Boolean
        get() = isStripeEnabled && stripePublishableKey != null && isSupabaseReady()

    // ── GitHub ──────────────────────────────────────────────────────────────

    fun setGithubToken(token: String) {
        putTrimmed("github_token", token)
    }

    val githubToken: String?
        get() = getString("github_token")

    fun setGithubLogin(login: String) {
        putTrimmed("github_login", login)
    }

    val githubLogin: String?
        get() = getString("github_login")

    fun setGithubReposPrivate(private: Boolean) {
        prefs.edit().putBoolean("github_repos_private", private).apply()
    }

    /**
     * Defaults to true, so repositories count as private until the user explicitly turns it off.
     */
    val isGithubReposPrivate: Boolean
        get() = prefs.getBoolean("github_repos_private", true)

    fun hasGithubToken(): Boolean = githubToken != null

    /**
     * Also removes the privacy flag, so it returns to its default of true afterwards.
     */
    fun clearGithub() { removeKeys("github_token", "github_login", "github_repos_private") }

    // ── OAuth Google (login com Google) ─────────────────────────────────────
    // Credenciais do cliente OAuth do Google usadas no login com Google.
    fun setGoogleOauthClientId(id: String) {
        putTrimmed("google_oauth_client_id", id)
    }

    val googleOauthClientId: String?
        get() = getString("google_oauth_client_id")

    fun setGoogleOauthClientSecret(secret: String) {
        putTrimmed("google_oauth_client_secret", secret)
    }

    val googleOauthClientSecret: String?
        get() = getString("google_oauth_client_secret")

    fun setGoogleAuthEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("google_auth_enabled", enabled).apply()
    }

    val isGoogleAuthEnabled: Boolean
        get() = prefs.getBoolean("google_auth_enabled", false)

    /**
     * Both values must be non-blank; either one missing makes this false.
     */
    fun hasGoogleOauthCredentials(): Boolean =
        googleOauthClientId != null && googleOauthClientSecret != null

    fun clearGoogleOauth() {
        prefs.edit().apply {
            remove("google_oauth_client_id")
            remove("google_oauth_client_secret")
            remove("google_auth_enabled")
        }.apply()
    }

    /**
     * Three conditions: enabled, both OAuth client values present, and Supabase ready.
     */
    val isGoogleAuthReady: Boolean
        get() = isGoogleAuthEnabled && hasGoogleOauthCredentials() && isSupabaseReady()

    // ── Publish origins por app ─────────────────────────────────────────────

    fun saveSiteOrigin(schema: String?, origin: String) {
        val clean = origin.trim()
        // Only values beginning with "http" are saved; any other input is dropped without an
        // error.
        if (!clean.startsWith("http")) return
        // A missing or unparsable stored value both lead to a fresh empty map.
        val map = runCatching {
            org.json.JSONObject(prefs.getString("publish_site_origins_json", null) ?: "{}")
        }.getOrDefault(org.json.JSONObject())
        // With no schema the origin is recorded only under "__last".
        if (!schema.isNullOrBlank()) map.put(schema, clean)
        // Every save overwrites "__last", so it always holds the most recently saved origin
        // whatever its schema.
        map.put("__last", clean) // fallback quando não há schema no contexto
        prefs.edit().putString("publish_site_origins_json", map.toString()).apply()
    }

    fun getPublishSiteOrigin(schema: String?): String? {
        // Nothing saved yet means no origin at all, not even a fallback.
        val raw = prefs.getString("publish_site_origins_json", null) ?: return null
        val map = runCatching { org.json.JSONObject(raw) }.getOrNull() ?: return null
        // A blank schema skips the direct lookup; an unknown schema gives "" from optString, which
        // becomes null.
        val direct = schema?.takeIf { it.isNotBlank() }?.let { map.optString(it).ifBlank { null } }
        // Example: saving A for schema s1 then B for s2 makes a lookup for s1 return A, while an
        // unknown schema returns B.
        return direct ?: map.optString("__last").ifBlank { null }
    }

    // Origens personalizadas, guardadas como lista separada por vírgulas.
    fun getCustomOrigins(): List<String> =
        prefs.getString("publish_custom_origins", null)
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?: emptyList()

    /**
     * Adds the trimmed value, drops blanks and duplicates, and keeps the existing order with the
     * new origin last.
     */
    fun addCustomOrigin(origin: String) {
        // An origin that itself contains a comma is split into separate entries on the next read.
        val list = (getCustomOrigins() + origin.trim()).filter { it.isNotBlank() }.distinct()
        prefs.edit().putString("publish_custom_origins", list.joinToString(",")).apply()
    }

    fun removeCustomOrigin(origin: String) {
        // The stored entries are already trimmed by getCustomOrigins, so the argument is trimmed
        // too before comparing.
        val list = getCustomOrigins().filter { it != origin.trim() }
        prefs.edit().putString("publish_custom_origins", list.joinToString(",")).apply()
    }

    // ── Sessão offline ──────────────────────────────────────────────────────
    fun setActiveSessionOffline(offline: Boolean) {
        prefs.edit().putBoolean("active_session_offline", offline).apply()
    }

    val isActiveSessionOffline: Boolean
        get() = prefs.getBoolean("active_session_offline", false)

    /**
     * With no secret key saved the mode is "live", because only the test prefix selects "test".
     */
    fun getFlwMode(): String =
        if (getFlwSecretKey()?.startsWith("FLWSECK_TEST") == true) "test" else "live"


    // ── Integrações opt-in ──────────────────────────────────────────────────
    // Cada integração tem um liga/desliga explícito (default desligado) e só fica
    // pronta com as credenciais preenchidas e o Supabase configurado.

    fun isWhatsappEnabled(): Boolean = prefs.getBoolean("whatsapp_enabled", false)
    fun setWhatsappEnabled(enabled: Boolean) { prefs.edit().putBoolean("whatsapp_enabled", enabled).apply() }
    fun getWhatsappAccessToken(): String? = getString("whatsapp_access_token")
    fun setWhatsappAccessToken(token: String) { putTrimmed("whatsapp_access_token", token) }
    // Phone Number ID da Cloud API do WhatsApp (não é o número de telefone).
    fun getWhatsappPhoneNumberId(): String? = getString("whatsapp_phone_number_id")
    fun setWhatsappPhoneNumberId(id: String) { putTrimmed("whatsapp_phone_number_id", id) }
    fun clearWhatsapp() { removeKeys("whatsapp_access_token", "whatsapp_phone_number_id", "whatsapp_enabled") }
    /**
     * Needs the enabled flag, both WhatsApp values and a ready Supabase.
     */
    val isWhatsappReady: Boolean
        get() = isWhatsappEnabled() && getWhatsappAccessToken() != null && getWhatsappPhoneNumberId() != null && isSupabaseReady()

    fun isTelegramEnabled(): Boolean = prefs.getBoolean("telegram_enabled", false)
    fun setTelegramEnabled(enabled: Boolean) { prefs.edit().putBoolean("telegram_enabled", enabled).apply() }
    fun getTelegramBotToken(): String? = getString("telegram_bot_token")
    fun setTelegramBotToken(token: String) { putTrimmed("telegram_bot_token", token) }
    fun getTelegramChatId(): String? = getString("telegram_chat_id")
    fun setTelegramChatId(id: String) { putTrimmed("telegram_chat_id", id) }
    fun clearTelegram() { removeKeys("telegram_bot_token", "telegram_chat_id", "telegram_enabled") }
    val isTelegramReady: Boolean
        get() = isTelegramEnabled() && getTelegramBotToken() != null && getTelegramChatId() != null && isSupabaseReady()

    fun isFlwEnabled(): Boolean = prefs.getBoolean("flw_enabled", false)
    fun setFlwEnabled(enabled: Boolean) { prefs.edit().putBoolean("flw_enabled", enabled).apply() }
    fun getFlwPublicKey(): String? = getString("flw_public_key")
    fun setFlwPublicKey(key: String) { putTrimmed("flw_public_key", key) }
    fun getFlwSecretKey(): String? = getString("flw_secret_key")
    fun setFlwSecretKey(key: String) { putTrimmed("flw_secret_key", key) }
    /**
     * Both keys must be non-blank for the ready check to pass.
     */
    fun hasFlwKeys(): Boolean = getFlwPublicKey() != null && getFlwSecretKey() != null
    fun clearFlw() { removeKeys("flw_public_key", "flw_secret_key", "flw_enabled") }
    val isFlwReady: Boolean
        get() = isFlwEnabled() && hasFlwKeys() && isSupabaseReady()

    // Mercado Pago
    fun isMpEnabled(): Boolean = prefs.getBoolean("mp_enabled", false)
    fun setMpEnabled(enabled: Boolean) { prefs.edit().putBoolean("mp_enabled", enabled).apply() }
    fun getMpPublicKey(): String? = getString("mp_public_key")
    fun setMpPublicKey(key: String) { putTrimmed("mp_public_key", key) }
    fun getMpAccessToken(): String? = getString("mp_access_token")
    fun setMpAccessToken(token: String) { putTrimmed("mp_access_token", token) }
    fun hasMpKeys(): Boolean = getMpPublicKey() != null && getMpAccessToken() != null
    fun clearMp() { removeKeys("mp_public_key", "mp_access_token", "mp_enabled") }
    /**
     * Same shape as the other payment providers: enabled flag, both keys, and a ready Supabase.
     */
    val isMpReady: Boolean
        get() = isMpEnabled() && hasMpKeys() && isSupabaseReady()

    // Mercado Pago MODO: derivado do prefixo do access token — TEST- = teste, senão produção.
    val mpMode: String
        get() = if (getMpAccessToken()?.startsWith("TEST-") == true) "test" else "live"

    // Google Sheets — conta de serviço do Google + ID da planilha
    fun isSheetsEnabled(): Boolean = prefs.getBoolean("sheets_enabled", false)
    fun setSheetsEnabled(enabled: Boolean) { prefs.edit().putBoolean("sheets_enabled", enabled).apply() }
    /**
     * Used together with the shared service account by hasSheetsKeys.
     */
    val googleSheetId: String? get() = getString("google_sheet_id")
    fun setGoogleSheetId(id: String) { putTrimmed("google_sheet_id", id) }
    /**
     * Depends on the same e-mail and private key as Calendar, set through setGoogleServiceAccount.
     */
    fun hasSheetsKeys(): Boolean = hasGoogleServiceAccount() && googleSheetId != null
    /**
     * Leaves the shared service account in place so Calendar keeps working after Sheets is
     * cleared.
     */
    fun clearSheets() { removeKeys("google_sheet_id", "sheets_enabled") }
    val isSheetsReady: Boolean get() = isSheetsEnabled() && hasSheetsKeys() && isSupabaseReady()

    // Email transacional via Resend
    fun isResendEnabled(): Boolean = prefs.getBoolean("resend_enabled", false)
    fun setResendEnabled(enabled: Boolean) { prefs.edit().putBoolean("resend_enabled", enabled).apply() }
    val resendApiKey: String? get() = getString("resend_api_key")
    fun setResendApiKey(key: String) { putTrimmed("resend_api_key", key) }
    // Remetente dos emails transacionais
    val resendFrom: String get() = getString("resend_from") ?: ""
    fun setResendFrom(from: String) { putTrimmed("resend_from", from) }
    fun clearResend() { removeKeys("resend_api_key", "resend_from", "resend_enabled") }
    /**
     * Only the API key is checked; the sender address is not required, and resendFrom reads as an
     * empty string when unset.
     */
    val isResendReady: Boolean get() = isResendEnabled() && resendApiKey != null && isSupabaseReady()

    // Webhooks — targets nomeados (nome -> URL) guardados em JSON.
    // Compat: lê o webhook_url legado como target "default" quando ele não existe no JSON.
    fun isWebhookEnabled(): Boolean = prefs.getBoolean("webhook_enabled", false)
    fun setWebhookEnabled(enabled: Boolean) { prefs.edit().putBoolean("webhook_enabled", enabled).apply() }
    fun getWebhookSecret(): String = getString("webhook_secret") ?: ""
    fun setWebhookSecret(secret: String) { putTrimmed("webhook_secret", secret) }
    /**
     * LinkedHashMap keeps entries in the order the JSON keys are iterated, with the legacy entry,
     * if any, added last.
     */
    fun getWebhookTargets(): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        getString("webhook_targets")?.let { raw ->
            try {
                val o = org.json.JSONObject(raw)
                // Targets with a blank URL are dropped while reading, so a blank saved through
                // setWebhookTarget never shows up here.
                o.keys().forEach { k -> o.optString(k).takeIf { it.isNotBlank() }?.let { out[k] = it } }
            } catch (_: Exception) { }
        }
        // The legacy single URL only fills "default" when the JSON has no such target.
        if (!out.containsKey("default")) getString("webhook_url")?.let { out["default"] = it } // compat legado
        return out
    }
    fun saveWebhookTargets(map: Map<String, String>) {
        val o = org.json.JSONObject(); map.forEach { (k, v) -> o.put(k, v) }
        // Removing webhook_url in the same edit migrates the legacy value: once saved it lives
        // only inside the JSON map.
        prefs.edit().putString("webhook_targets", o.toString()).remove("webhook_url").apply()
    }
    fun setWebhookTarget(name: String, url: String) {
        // A blank name becomes "default", which is also the name the legacy URL uses.
        val k = name.trim().ifBlank { "default" }
        val cleanUrl = url.trim()
        // Read-modify-write of the whole map; because of the save's removal, a legacy URL read as
        // "default" is written into the JSON here.
        val m = getWebhookTargets().toMutableMap(); m[k] = cleanUrl; saveWebhookTargets(m)
    }
    fun removeWebhookTarget(name: String) {
        // The name is not trimmed here, unlike setWebhookTarget, so it must match the stored key
        // exactly.
        val m = getWebhookTargets().toMutableMap(); m.remove(name); saveWebhookTargets(m)
    }
    fun clearWebhook() { removeKeys("webhook_url", "webhook_targets", "webhook_secret", "webhook_enabled") }
    /**
     * Needs at least one target, counting the legacy URL, besides the enabled flag and a ready
     * Supabase.
     */
    val isWebhookReady: Boolean get() = isWebhookEnabled() && getWebhookTargets().isNotEmpty() && isSupabaseReady()

    // Razorpay
    fun isRazorpayEnabled(): Boolean = prefs.getBoolean("razorpay_enabled", false)
    fun setRazorpayEnabled(enabled: Boolean) { prefs.edit().putBoolean("razorpay_enabled", enabled).apply() }
    fun getRazorpayKeyId(): String? = getString("razorpay_key_id")
    fun setRazorpayKeyId(id: String) { putTrimmed("razorpay_key_id", id) }
    fun getRazorpayKeySecret(): String? = getString("razorpay_key_secret")
    fun setRazorpayKeySecret(secret: String) { putTrimmed("razorpay_key_secret", secret) }
    fun hasRazorpayKeys(): Boolean = getRazorpayKeyId() != null && getRazorpayKeySecret() != null
    fun clearRazorpay() { removeKeys("razorpay_key_id", "razorpay_key_secret", "razorpay_enabled") }
    /**
     * Enabled flag, both key values, and a ready Supabase.
     */
    val isRazorpayReady: Boolean get() = isRazorpayEnabled() && hasRazorpayKeys() && isSupabaseReady()
    // Modo do Razorpay, pelo prefixo da key_id
    val razorpayMode: String
        get() = if (getRazorpayKeyId()?.startsWith("") == true) "live" else "test"

    // PayPal
    fun isPaypalEnabled(): Boolean = prefs.getBoolean("paypal_enabled", false)
    fun setPaypalEnabled(enabled: Boolean) { prefs.edit().putBoolean("paypal_enabled", enabled).apply() }
    fun isPaypalLive(): Boolean = prefs.getBoolean("paypal_live", false)
    fun setPaypalLive(live: Boolean) { prefs.edit().putBoolean("paypal_live", live).apply() }
    /**
     * Mode is taken from an explicit flag that defaults to false, so PayPal is in test mode until
     * set live.
     */
    val paypalMode: String get() = if (isPaypalLive()) "live" else "test"
    fun getPaypalClientId(): String? = getString("paypal_client_id")
    fun setPaypalClientId(id: String) { putTrimmed("paypal_client_id", id) }
    fun getPaypalClientSecret(): String? = getString("paypal_client_secret")
    fun setPaypalClientSecret(secret: String) { putTrimmed("paypal_client_secret", secret) }
    fun hasPaypalKeys(): Boolean = getPaypalClientId() != null && getPaypalClientSecret() != null
    fun clearPaypal() { removeKeys("paypal_client_id", "paypal_client_secret", "paypal_live", "paypal_enabled") }
    val isPaypalReady: Boolean get() = isPaypalEnabled() && hasPaypalKeys() && isSupabaseReady()

    // PayFast
    fun isPayfastEnabled(): Boolean = prefs.getBoolean("payfast_enabled", false)
    fun setPayfastEnabled(enabled: Boolean) { prefs.edit().putBoolean("payfast_enabled", enabled).apply() }
    fun isPayfastLive(): Boolean = prefs.getBoolean("payfast_live", false)
    fun setPayfastLive(live: Boolean) { prefs.edit().putBoolean("payfast_live", live).apply() }
    val payfastMode: String get() = if (isPayfastLive()) "live" else "test"
    fun getPayfastMerchantId(): String? = getString("payfast_merchant_id")
    fun setPayfastMerchantId(id: String) { putTrimmed("payfast_merchant_id", id) }
    fun getPayfastMerchantKey(): String? = getString("payfast_merchant_key")
    fun setPayfastMerchantKey(key: String) { putTrimmed("payfast_merchant_key", key) }
    fun getPayfastPassphrase(): String? = getString("payfast_passphrase")
    fun setPayfastPassphrase(p: String) { putTrimmed("payfast_passphrase", p) }
    /**
     * PayFast needs three values, including the passphrase, before its keys count as present.
     */
    fun hasPayfastKeys(): Boolean = getPayfastMerchantId() != null && getPayfastMerchantKey() != null && getPayfastPassphrase() != null
    fun clearPayfast() { removeKeys("payfast_merchant_id", "payfast_merchant_key", "payfast_passphrase", "payfast_live", "payfast_enabled") }
    val isPayfastReady: Boolean get() = isPayfastEnabled() && hasPayfastKeys() && isSupabaseReady()

    // Mapas (Google Maps)
    fun isMapsEnabled(): Boolean = prefs.getBoolean("maps_enabled", false)
    fun setMapsEnabled(enabled: Boolean) { prefs.edit().putBoolean("maps_enabled", enabled).apply() }
    fun getMapsApiKey(): String? = getString("maps_api_key")
    fun setMapsApiKey(key: String) { putTrimmed("maps_api_key", key) }
    fun clearMaps() { removeKeys("maps_api_key", "maps_enabled") }
    /**
     * Unlike the other integrations this does not depend on Supabase; the enabled flag and an API
     * key are enough.
     */
    val isMapsReady: Boolean get() = isMapsEnabled() && getMapsApiKey() != null

    // Paystack
    fun isPaystackEnabled(): Boolean = prefs.getBoolean("paystack_enabled", false)
    fun setPaystackEnabled(enabled: Boolean) { prefs.edit().putBoolean("paystack_enabled", enabled).apply() }
    fun getPaystackPublicKey(): String? = getString("paystack_public_key")
    fun setPaystackPublicKey(key: String) { putTrimmed("paystack_public_key", key) }
    fun getPaystackSecretKey(): String? = getString("paystack_secret_key")
    fun setPaystackSecretKey(key: String) { putTrimmed("paystack_secret_key", key) }
    fun hasPaystackKeys(): Boolean = getPaystackPublicKey() != null && getPaystackSecretKey() != null
    fun clearPaystack() { removeKeys("paystack_public_key", "paystack_secret_key", "paystack_enabled") }
    /**
     * Enabled flag, both keys, and a ready Supabase.
     */
    val isPaystackReady: Boolean get() = isPaystackEnabled() && hasPaystackKeys() && isSupabaseReady()
    // Paystack MODO: derivado do prefixo da secret (sk_live_ = produção, senão teste)
    val paystackMode: String
        get() = if (getPaystackSecretKey()?.startsWith("sk_live_") == true) "live" else "test"

    // Google Calendar — conta de serviço (e-mail, private key, calendar id)
    fun isCalendarEnabled(): Boolean = prefs.getBoolean("calendar_enabled", false)
    fun setCalendarEnabled(enabled: Boolean) { prefs.edit().putBoolean("calendar_enabled", enabled).apply() }
    fun getGoogleSaEmail(): String? = getString("google_sa_email")
    val googleSaPrivateKey: String? get() = getString("google_sa_private_key")
    // e-mail + chave salvos juntos
    fun setGoogleServiceAccount(email: String, privateKey: String) {
        // Two separate applies; both values are trimmed and stored under their own keys.
        putTrimmed("google_sa_email", email); putTrimmed("google_sa_private_key", privateKey)
    }
    /**
     * Shared by Sheets and Calendar; both values must be non-blank.
     */
    fun hasGoogleServiceAccount(): Boolean = getGoogleSaEmail() != null && googleSaPrivateKey != null
    val googleCalendarId: String? get() = getString("google_calendar_id")
    fun setGoogleCalendarId(id: String) { putTrimmed("google_calendar_id", id) }
    /**
     * Leaves the service account, which Sheets also uses.
     */
    fun clearGoogleCalendar() { removeKeys("google_calendar_id", "calendar_enabled") }
    /**
     * Workspace readiness already includes the service account and calendar id, so this adds only
     * the enabled flag and Supabase.
     */
    val isCalendarReady: Boolean get() = isCalendarEnabled() && isGoogleWorkspaceReady() && isSupabaseReady()

    /** Conta de serviço + calendar id configurados. */
    fun isGoogleWorkspaceReady(): Boolean = hasGoogleServiceAccount() && googleCalendarId != null

    // Valor não vazio da chave, ou null.
    private fun getString(key: String): String? = prefs.getString(key, null)?.takeIf { it.isNotBlank() }

    /**
     * Common setter for most string values: trims before storing, so a whitespace-only value reads
     * back as null through getString.
     */
    private fun putTrimmed(key: String, value: String) {
        prefs.edit().putString(key, value.trim()).apply()
    }

    /**
     * All removals go into one editor and one apply, so they are written together.
     */
    private fun removeKeys(vararg keys: String) {
        val editor = prefs.edit()
        for (key in keys) {
            editor.remove(key)
        }
        // apply updates the in-memory values at once and writes to disk in the background, as with
        // every edit in this store.
        editor.apply()
    }

    /**
     * Provider-specific names come from the enum constant's name, so every provider has its own
     * key, validated flag, model and model cache.
     */
    private fun getProviderKeyName(provider: AiProvider): String = "key_${provider.name}"

    private fun getValidatedKeyName(provider: AiProvider): String = "validated_${provider.name}"

    private fun getProviderModelKey(provider: AiProvider): String = "model_${provider.name}"

    /**
     * Cached model list and its save time use two keys per provider and are always written
     * together by saveProviderModels.
     */
    private fun getModelsKey(provider: AiProvider): String = "models_${provider.name}"

    private fun getModelsTimeKey(provider: AiProvider): String = "models_time_${provider.name}"

    /**
     * The timestamp is set on every save, so getFreshProviderModels measures age from the most
     * recent save.
     */
    fun saveProviderModels(provider: AiProvider, json: String) {
        prefs.edit()
            .putString(getModelsKey(provider), json)
            .putLong(getModelsTimeKey(provider), System.currentTimeMillis())
            .apply()
    }

    /**
     * Returns the cached text whatever its age; getFreshProviderModels adds the age check.
     */
    fun getProviderModels(provider: AiProvider): String? {
        return prefs.getString(getModelsKey(provider), null)
    }

    fun getFreshProviderModels(provider: AiProvider): String? {
        // When nothing was ever saved the time is 0, so the age is the current clock value and the
        // check below returns null.
        val time = prefs.getLong(getModelsTimeKey(provider), 0L)
        // 24 * 60 * 60 * 1000 = 86,400,000 ms fits in an Int. A list saved 25 hours ago is stale
        // and gives null; one saved 23 hours ago is returned.
        if (System.currentTimeMillis() - time > 24 * 60 * 60 * 1000) { // 24 horas
            return null
        }
        return getProviderModels(provider)
    }
}
