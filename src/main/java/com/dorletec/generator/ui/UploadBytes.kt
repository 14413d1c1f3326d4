/*
 * Uploads bytes with their extension for pkg via publisher.uploadImage and returns its pair.
 */
package com.dorletec.generator.ui

import kotlin.Pair

private suspend fun RemoteUpdateEditorActivity.uploadBytes(bytes: ByteArray, ext: String): Pair<String?, String> =
    publisher.uploadImage(pkg, bytes, ext)
