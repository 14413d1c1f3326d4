package com.dorletec.generator

import app.core.ApkSigner

/** Signing identity a build was signed with. */
internal data class BuildSigning(
    val packageName: String,
    val usePerPackageKey: Boolean,
    val sha1: String,
    val sha256: String,
    val canSaveKey: Boolean,
) {
    companion object {
        /** Null if the fingerprints can't be read. */
        fun create(signer: ApkSigner, config: ApkConfig): BuildSigning? = try {
            val customKeystore = config.customKeystorePath
            BuildSigning(
                config.packageName,
                config.usePerPackageKey,
                signer.getCertSha1Fingerprint(config.packageName, config.usePerPackageKey, customKeystore),
                signer.getCertSha256Fingerprint(config.packageName, config.usePerPackageKey, customKeystore),
                // Custom keystores can't be copied out.
                canSaveKey = customKeystore == null,
            )
        } catch (e: Exception) {
            null
        }
    }
}
