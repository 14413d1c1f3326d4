package com.dorletec.generator.ui.promote

import android.net.Uri
import app.core.BackgroundType
import app.core.ResourceIds
import app.core.lx1
import app.core.zi0

internal suspend fun ScreenshotStudioActivity.pickBackground(uris: List<Uri>) {
    val dest = store.file(pkg, "screens_bg.png")
    val ok = zi0.g(lx1.b()) {
        pickBackgroundOk(uris, dest)
    }
    // On failure the current style is left unchanged.
    if (!ok) {
        toast(getString(ResourceIds.background_pick_failed))
        return
    }
    // Always the same screens_bg.png, so each pick replaces the previous image.
    style.setBackgroundPath(dest.absolutePath)
    style.setBackgroundKind(BackgroundType.BackgroundKind.IMAGE)
    build()
    changed()
}
