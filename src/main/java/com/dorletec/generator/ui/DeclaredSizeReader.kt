/*
 * Returns the size a content uri declares, looked up through ContentSizeReader with the activity's
 * contentResolver.
 */
package com.dorletec.generator.ui

import android.net.Uri

import app.core.ContentSizeReader

/** content uri 에 선언된 크기 */
class DeclaredSizeReader(private val activity: RemoteUpdateEditorActivity, private val uri: Uri) {
    operator fun invoke(): Long? = ContentSizeReader.readSize(activity.contentResolver, uri)
}
