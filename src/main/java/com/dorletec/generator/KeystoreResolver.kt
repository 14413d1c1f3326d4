package com.dorletec.generator

/**
 * Resolves the keystore a project's config names ([ApkConfig.customKeystorePath]) to the signing
 * key stored in the key library; null when that file is gone or can't be read as a key.
 */
object KeystoreResolver {
    fun resolve(path: String): SigningKeyManager.ImportedKeyInfo? = SigningKeyManager.readKeyInfo(path)
}
