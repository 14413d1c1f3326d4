/*
 * Loads a list row's icon, giving null when nothing decodes or any step throws.
 */
package com.dorletec.generator.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.dorletec.generator.data.ApkProjectRecovery
import com.dorletec.generator.data.AppProjectIndex
import app.core.ImageLoader
import java.io.File

/**
 * أيقونة الصف: من مسار الأيقونة المحفوظ، وإلا فمن أول ملف APK مقروء يحتوي أيقونة.
 */
internal fun UpdateAppActivity.loadRowIcon(entry: AppProjectIndex.Entry): Bitmap? = runCatching {
    // A saved icon URI is used only for entries not taken from an APK.
    if (entry.iconUri() != null && !entry.isFromApk()) {
        ImageLoader.loadBitmap(this.contentResolver, Uri.parse(entry.iconUri()), 144)
    } else {
        var out: Bitmap? = null
        for (ref in entry.apkLocations()) {
            val f = File(ref.path())
            if (f.isFile && f.canRead()) {
                val cfg = ApkProjectRecovery.readManifest(f).iconPath()
                // The icon path comes from the APK's own manifest; a null path or missing entry
                // leaves out unchanged.
                cfg?.let { ApkProjectRecovery.readEntry(f, it) }?.let { bytes ->
                    out = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
            }
            // decodeByteArray gives null for undecodable bytes, so the next location is tried.
            if (out != null) break
        }
        out
    }
}.getOrNull()
