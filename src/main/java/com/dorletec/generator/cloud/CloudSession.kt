/*
 * Keeps the signed-in cloud account in encrypted shared preferences and runs sign-in, sign-out and
 * the daily device link. Sign-in goes from requestGoogleIdToken (a Google ID token from Credential
 * Manager) to signIn (exchange through CloudApi) and then saveAccount, which checks the reply,
 * binds the wallet, commits the account fields and finally calls linkAccount. Every read and write
 * goes through getPrefs, which builds one EncryptedSharedPreferences instance on first use and
 * caches it in cachedPrefs. Account swaps and token-checked sign-outs lock on the object, so a
 * stale token cannot clear a newer session. Failure to open or write storage surfaces as
 * SecureStorageException.
 */
package com.dorletec.generator.cloud

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.core.ApiException
import app.core.DeviceKeyProvider
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.gson.JsonObject
import com.dorletec.generator.data.LocalStorageManager

object CloudSession {
    private const val PREF_PACKAGES = "registered_packages"
    /**
     * Thrown when encrypted storage cannot be created or a commit returns false, so callers get a
     * readable message instead of a crypto error.
     */
    class SecureStorageException : Exception(
        "This phone cannot keep your sign-in safely, so AppMint Cloud cannot sign in here."
    )

    private const val PREF_TOKEN = "token"
    private const val PREF_USER_ID = "user_id"
    private const val PREF_EMAIL = "email"
    private const val PREF_NAME = "name"
    private const val GOOGLE_SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"
    /**
     * Volatile so the unlocked fast path in getPrefs sees an instance published inside the
     * synchronized block.
     */
    @JvmField
    @Volatile
    var cachedPrefs: SharedPreferences? = null

    data class Account(
        val token: String,
        val userId: String,
        val email: String,
        val name: String?,
    )

    /**
     * runCatching turns a storage failure into null, the same result as a blank or missing token
     * or user id; a missing email becomes "".
     */
    fun loadAccount(ctx: Context): Account? = runCatching {
        val prefs = getPrefs(ctx)
        val token = prefs.getString(PREF_TOKEN, null)
        val userId = prefs.getString(PREF_USER_ID, null)
        if (token.isNullOrBlank() || userId.isNullOrBlank()) return@runCatching null
        Account(
            token = token,
            userId = userId,
            email = prefs.getString(PREF_EMAIL, null) ?: "",
            name = prefs.getString(PREF_NAME, null),
        )
    }.getOrNull()

    fun signIn(ctx: Context, idToken: String): Account {
        // Storage is opened before the network call, so a phone without secure storage fails
        // before any server sign-in happens.
        val prefs = getPrefs(ctx)
        val json = CloudApi(ctx).signInWithGoogle(
            idToken,
            getLocalUserId(ctx),
            getDeviceName(),
            appVersion = getAppVersion(ctx),
            deviceSecret = getDeviceId(ctx),
        )
        return saveAccount(ctx, prefs, json)
    }

    fun saveAccount(ctx: Context, prefs: SharedPreferences, json: JsonObject): Account {
        val token = json.get("token")?.asString ?: ""
        val user = json.getAsJsonObject("user")
        val userId = user?.get("id")?.asString ?: ""
        // A reply such as {"token":"t"} with no user object gives userId "" and ends here with
        // status 500.
        if (token.isBlank() || userId.isBlank()) {
            throw ApiException(500, "bad_answer", "AppMint Cloud sent an answer this app cannot read. Please update AppMint.")
        }
        val account = Account(
            token = token,
            userId = userId,
            email = user?.get("email")?.asString ?: "",
            name = user?.get("name")?.takeIf { !it.isJsonNull }?.asString,
        )
        // Runs under the same lock as signOutIfToken, so an unauthorized reply for an older token
        // cannot interleave with the wallet bind and the write of the new account.
        val committed = synchronized(this) {
            CloudWallet.bindWallet(ctx, account.token, account.userId)
            TeamPresenceTracker.stopTracking()
            // commit is synchronous and reports failure, which is turned into
            // SecureStorageException below.
            prefs.edit()
                .putString(PREF_TOKEN, account.token)
                .putString(PREF_USER_ID, account.userId)
                .putString(PREF_EMAIL, account.email)
                .putString(PREF_NAME, account.name)
                .commit()
        }
        if (!committed) throw SecureStorageException()
        CloudWallet.forgetCachedToken()
        // An ApiException from linking is caught inside linkAccount, so sign-in still returns the
        // account with linked_at unset.
        linkAccount(ctx, account)
        return account
    }

    fun getLocalUserId(ctx: Context): String =
        LocalStorageManager(ctx).getAppMintUserId()

    /** Asks Credential Manager for a Google ID token; returns null when the user cancels. */
    suspend fun requestGoogleIdToken(activity: Activity): String? {
        val option = GetSignInWithGoogleOption.Builder(GOOGLE_SERVER_CLIENT_ID).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        return try {
            val result = CredentialManager.create(activity).getCredential(activity, request)
            val credential = result.credential
            // Any other credential kind is raised as NoCredentialException, which, unlike
            // cancellation, reaches the caller.
            if (credential !is CustomCredential ||
                credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                throw NoCredentialException("Google did not return a sign-in")
            }
            GoogleIdTokenCredential.createFrom(credential.data).idToken
        } catch (e: GetCredentialCancellationException) {
            null
        }
    }

    fun isSignedIn(ctx: Context): Boolean = loadAccount(ctx) != null

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private const val linkIntervalMs = 24L * 60 * 60 * 1000

    fun isLinkExpired(ctx: Context): Boolean = runCatching {
        // With no linked_at the default 0 makes any current time exceed the interval, so a
        // never-linked account counts as expired.
        System.currentTimeMillis() - getPrefs(ctx).getLong("linked_at", 0) > linkIntervalMs
    }.getOrDefault(false)

    fun linkAccount(ctx: Context, account: Account) {
        try {
            CloudApi(ctx).linkDevice(account.token, getLocalUserId(ctx), getAppVersion(ctx), getDeviceName())
            // The timestamp is written only after a successful link; on other API errors it stays
            // old, so the next sync retries.
            getPrefs(ctx).edit().putLong("linked_at", System.currentTimeMillis()).apply()
        } catch (e: ApiException) {
            e.status
            // Only unauthorized errors sign out, and only while the failing token is still the
            // stored one.
            if (e.isUnauthorized) signOutIfToken(ctx, account.token)
        }
    }

    /**
     * The daily check for the stored account: renews the device link once a day and refreshes the
     * cached /me. Throws ApiException when /me can't be read, so the caller can retry.
     */
    fun sync(ctx: Context) {
        val account = loadAccount(ctx) ?: return
        if (isLinkExpired(ctx)) linkAccount(ctx, account)
        // The link may have signed out a revoked session; only a still-stored account is read.
        if (loadAccount(ctx)?.token != account.token) return
        CloudApi(ctx).getMe(account.token)
    }

    val instance: CloudSession get() = this

    /** Notes a package built on this device for the signed-in account (kept with the session). */
    fun registerPackage(ctx: Context, packageName: String) {
        // Signed-out state and blank names are ignored.
        if (loadAccount(ctx) == null || packageName.isBlank()) return
        val prefs = getPrefs(ctx)
        // Adding builds a new set rather than changing the one preferences returned; a name
        // already present is not duplicated.
        val packages = prefs.getStringSet(PREF_PACKAGES, emptySet()).orEmpty() + packageName
        prefs.edit().putStringSet(PREF_PACKAGES, packages).apply()
    }

    /** The packages [registerPackage] noted. */
    fun registeredPackages(ctx: Context): Set<String> = getPrefs(ctx).getStringSet(PREF_PACKAGES, emptySet()).orEmpty()

    fun signOut(ctx: Context) {
        // clear removes the token, profile fields, linked_at and registered packages together; a
        // storage failure is ignored so the wallet and presence still reset.
        runCatching { getPrefs(ctx).edit().clear().commit() }
        CloudWallet.clearWallet(ctx)
        TeamPresenceTracker.stopTracking()
    }

    /**
     * Compare-then-clear under the lock: a request that failed with an old token cannot sign out
     * an account saved since then.
     */
    fun signOutIfToken(ctx: Context, token: String) = synchronized(this) {
        if (loadAccount(ctx)?.token == token) signOut(ctx)
    }

    fun getAppVersion(ctx: Context): String = try {
        // versionName can be null; both that and a failed lookup give "".
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    fun getDeviceName(): String {
        // For example "samsung" and "SM-G991B" become "Samsung SM-G991B"; blank parts are dropped
        // before joining.
        val raw = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { !it.isNullOrBlank() }
            .joinToString(" ")
            .replaceFirstChar { it.uppercase() }
        // Capped at 80 characters; if both parts are blank the fallback name is used.
        return raw.take(80).ifBlank { "Android phone" }
    }

    fun getDeviceId(ctx: Context): String =
        DeviceKeyProvider.getDeviceKey(ctx)

    fun getPrefs(ctx: Context): SharedPreferences {
        // Double-checked locking: the common path reads the cached instance without taking the
        // lock, and the second check inside the lock stops two threads from creating it twice.
        cachedPrefs?.let { return it }
        return synchronized(this) {
            cachedPrefs?.let { return@synchronized it }
            // The application context is held, so the cached instance does not keep an Activity
            // alive.
            val appContext = ctx.applicationContext
            val prefs = try {
                val masterKey = MasterKey.Builder(appContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    appContext,
                    "appmint_cloud_session",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (e: Exception) {
                // The original storage or key error is kept as the cause.
                throw SecureStorageException().apply { initCause(e) }
            }
            cachedPrefs = prefs
            prefs
        }
    }

}
