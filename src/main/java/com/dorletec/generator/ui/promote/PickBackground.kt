/*
 * Copies the first picked image into a PNG in the package's storage off the main thread, then
 * points the current editor's background at that file. A failed copy shows a toast and returns
 * before any path or kind changes.
 */
package com.dorletec.generator.ui.promote

import android.net.Uri
import app.core.BackgroundType
import app.core.BitmapLoader
import app.core.AppDispatchers
import app.core.ResourceIds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickBackground(activity: FeatureGraphicActivity, uris: List<Uri>) {
    val out = activity.store.getPackageFile(activity.pkg, "feature_bg.png")
    val ok = withContext(AppDispatchers.background) {
        // Throws if uris is empty, since first() needs at least one element.
        BitmapLoader.instance.saveAsPng(activity, uris.first(), out, 2048)
    }
    if (!ok) {
        activity.toast(activity.getString(ResourceIds.error_unknown))
        return
    }
    activity.design.imageUri = out.absolutePath
    // Decoded from the saved PNG, so the canvas shows the same file the design path now refers to.
    activity.canvasView.bgImage = withContext(AppDispatchers.background) {
        BitmapLoader.instance.loadFromFile(out, 2048)
    }
    activity.setBg(BackgroundType.BackgroundKind.IMAGE)
}

internal suspend fun ScreenshotStudioActivity.pickBackground(uris: List<Uri>) {
    val dest = store.getPackageFile(pkg, "screens_bg.png")
    val ok = withContext(Dispatchers.IO) {
        pickBackgroundOk(uris, dest)
    }
    if (!ok) {
        toast(getString(ResourceIds.background_pick_failed))
        return
    }
    style.setBackgroundPath(dest.absolutePath)
    style.setBackgroundKind(BackgroundType.BackgroundKind.IMAGE)
    build()
    changed()
}
