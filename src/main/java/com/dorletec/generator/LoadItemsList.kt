/*
 * Lists signing keys for a source through SigningKeyManager.
 */
package com.dorletec.generator

private suspend fun MainActivity.loadItemsList(source: String): List<SigningKeyManager.ListedKey> =
    SigningKeyManager.listKeys(this, source)
