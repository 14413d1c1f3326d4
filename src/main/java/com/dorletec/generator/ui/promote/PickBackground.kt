package com.dorletec.generator.ui.promote

import android.net.Uri
import app.core.BackgroundType
import app.core.BitmapLoader
import core.Strings
import core.WorkDispatchers
import kotlinx.coroutines.withContext

private suspend fun pickBackground(activity: FeatureGraphicActivity, uris: List<Uri>) {
    // Fixed file name, so each new pick overwrites the previous background.
    val out = activity.store.file(activity.pkg, "feature_bg.png")
    val ok = withContext(WorkDispatchers.background()) {
        BitmapLoader.instance.saveAsPng(activity, uris.first(), out, 2048)
    }
    // On failure the stored path and canvas background stay unchanged.
    if (!ok) {
        activity.toast(activity.getString(Strings.error_unknown))
        return
    }
    activity.design.updateBackgroundPath(out.absolutePath)
    // Reloaded with the same 2048 value as loadBackground.
    activity.canvasView.bgImage = withContext(WorkDispatchers.background()) {
        BitmapLoader.instance.loadFromFile(out, 2048)
    }
    activity.setBg(BackgroundType.BackgroundKind.IMAGE)
}
