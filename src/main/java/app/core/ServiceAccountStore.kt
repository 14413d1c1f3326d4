package app.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Persists the service-account JSON, preferring EncryptedSharedPreferences and falling back
 * to plain preferences when encrypted storage cannot be created.
 */
object ServiceAccountStore {
  private const val PREF_NAME = "play_publisher_secure"
  private const val PREF_NAME_FALLBACK = "play_publisher_plain"
  private const val KEY_JSON = "sa_json"

  /** Loads the stored account, or null if absent or unparseable. */
  fun load(context: Context): ApiKeyValidator.ServiceAccount? =
    readJson(context)?.let(ApiKeyValidator::parseServiceAccountJson)?.first

  /** Returns the raw stored JSON, or null. Never log the returned value. */
  fun readJson(context: Context): String? =
    encryptedPrefs(context).getString(KEY_JSON, null)

  /** Persists [json] into the store (empty input is not validated here). */
  fun save(context: Context, json: String) {
    // apply() writes to disk asynchronously and reports no failure.
    encryptedPrefs(context).edit().putString(KEY_JSON, json).apply()
  }

  fun encryptedPrefs(context: Context): SharedPreferences {
    return try {
      val masterKey = MasterKey.Builder(context.applicationContext)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
      EncryptedSharedPreferences.create(
        context.applicationContext,
        PREF_NAME,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
      )
    } catch (e: Exception) {
      // If encrypted storage cannot be created for any reason, a separate plain file is used, so
      // the JSON is stored unencrypted there. Values in the encrypted file are not visible from
      // it.
      context.applicationContext.getSharedPreferences(PREF_NAME_FALLBACK, Context.MODE_PRIVATE)
    }
  }
}
