/*
 * Returns the stored zip projects from localStorageManager without changing them.
 */
package com.dorletec.generator.ui

import com.dorletec.generator.data.ZipProject

internal fun ZipApkUpdaterActivity.loadZipProjects(): List<ZipProject> {
    return localStorageManager.getZipProjects()
}
