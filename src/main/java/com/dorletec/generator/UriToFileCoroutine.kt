/*
 * Copies the content behind the given Uri into a File through MainActivity.copyUriToFile and
 * returns it.
 */
package com.dorletec.generator

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import java.io.File

class UriToFileCoroutine(
    private val activity: MainActivity,
    private val uri: Uri
) : suspend (CoroutineScope) -> File {
    override suspend fun invoke(scope: CoroutineScope): File = MainActivity.copyUriToFile(activity, uri)
}
