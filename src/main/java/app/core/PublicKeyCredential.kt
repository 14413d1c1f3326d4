package app.core

import android.os.Bundle

/**
 * Represents a public key credential response retrieved during authentication.
 */
class PublicKeyCredential : BundledEvent {

  /**
   * The authentication response in JSON format.
   */
  val authenticationResponseJson: String

  /**
   * Creates a [PublicKeyCredential].
   *
   * @param authenticationResponseJson The authentication response in JSON format.
   *
   * @throws IllegalArgumentException if [authenticationResponseJson] is an empty string or is
   * not a valid JSON
   * @throws NullPointerException if [authenticationResponseJson] is null
   */
  constructor(
    authenticationResponseJson: String
  ) : this(authenticationResponseJson, toBundle(authenticationResponseJson))

  /**
   * Creates a [PublicKeyCredential].
   *
   * @param data the data in the [CredentialResponse2] in [Bundle] format
   * @param authenticationResponseJson The authentication response in JSON format.
   *
   * @throws IllegalArgumentException If [authenticationResponseJson] is an empty string or is
   * not a valid JSON
   */
  private constructor(
    authenticationResponseJson: String,
    data: Bundle,
  ) : super("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", data) {
    // The field is assigned before validation, but invalid JSON still throws, so no instance
    // escapes.
    this.authenticationResponseJson = authenticationResponseJson
    // Rejects empty or malformed JSON for both the public constructor and createFrom.
    if (JsonValidator.validate(authenticationResponseJson) != null) {
      throw IllegalArgumentException(
        "authenticationResponseJson must not be empty, and must be a" +
          " valid JSON"
      )
    }
  }

  public companion object {

    /**
     * Constructs a [PublicKeyCredential] from a [Bundle] containing its response data.
     *
     * @throws ReadException If this [PublicKeyCredential] cannot be constructed. This
     * may be due to a null-value for the [PublicKeyCredential.authenticationResponseJson]
     */
    @JvmStatic
    @Throws(ReadException::class)
    public fun createFrom(data: Bundle): PublicKeyCredential {
      // Any failure, including the validation IllegalArgumentException, is rethrown as
      // ReadException.
      try {
        val authenticationResponseJson = data.getString(BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON)

        if (authenticationResponseJson != null)
          // Reuses the incoming Bundle as the response data instead of rebuilding it.
          return PublicKeyCredential(
            authenticationResponseJson,
            data,
          )
        // A missing key also ends in ReadException.
        throw ReadException()
      } catch (e: Exception) {
        throw ReadException()
      }
    }

    /**
     * Stores the JSON under the key that createFrom reads, so the two round-trip.
     */
    @JvmStatic
    fun toBundle(authenticationResponseJson: String): Bundle {
      val data = Bundle()
      data.putString(
        BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON,
        authenticationResponseJson,
      )
      return data
    }

    /**
     * Shared by toBundle and createFrom. Changing it means bundles written with the old key can no
     * longer be read.
     */
    internal const val BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON =
      "androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON"
  }
}
