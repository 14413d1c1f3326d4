/*
 * Passes the uri to readPickedImage and returns its byte-and-string pair unchanged.
 */
package com.dorletec.generator.ui

import android.net.Uri
import kotlin.Pair

private suspend fun RemoteUpdateEditorActivity.readImage(uri: Uri): Pair<ByteArray, String> = readPickedImage(uri)
