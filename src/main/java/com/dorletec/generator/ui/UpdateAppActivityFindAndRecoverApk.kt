package com.dorletec.generator.ui

import com.dorletec.generator.data.AppProjectIndex
import com.dorletec.generator.data.ProjectRestore
import java.io.File

/** يبحث عن ملف الـ APK بين مواقع المدخل المعروفة. */
internal fun UpdateAppActivity.findAndRecoverApk(entry: AppProjectIndex.Entry): File? =
    ProjectRestore.findApk(this, entry.apkLocations())
