/*
 * Analyzes the local file when one is given, otherwise the URL, which must then be non-null or !!
 * throws.
 */
package com.dorletec.generator

import java.io.File

class LoadSourceCoroutine(private val file: File?, private val activity: MainActivity, private val url: String?) {
    suspend fun run(): List<String> {
        if (file != null) {
            return MainActivity.analyzeSourceFile(activity, file)
        }
        return MainActivity.analyzeSourceHtml(activity, url!!)
    }
}
