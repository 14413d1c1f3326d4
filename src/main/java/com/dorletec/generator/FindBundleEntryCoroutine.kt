/*
 * Lists the keys found for path and returns the info of the first one whose SHA-256 fingerprint
 * matches, or null if none match.
 */
package com.dorletec.generator

class FindBundleEntryCoroutine(
    private val activity: MainActivity,
    private val path: String,
    private val fingerprint: String
) {
    suspend fun run(): SigningKeyManager.ImportedKeyInfo? {
        return SigningKeyManager
            .listKeys(activity, path)
            .firstOrNull {
                SigningKeyManager.sameFingerprint(it.info.sha256, fingerprint)
            }
            ?.info
    }
}
