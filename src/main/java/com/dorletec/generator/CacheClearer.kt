/*
 * Recursively deletes each cache-directory entry; does nothing if the listing returns null.
 */
package com.dorletec.generator

suspend fun MainActivity.clearAppCacheInternal() {
    cacheDir.listFiles()?.forEach { it.deleteRecursively() }
}
