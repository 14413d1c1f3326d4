package com.dorletec.generator.ui.promote

import android.net.Uri
import app.core.ResourceIds
import app.core.Template.Element
import app.core.Template.ElementKind
import java.io.File
import kotlinx.coroutines.withContext
import app.core.lx1

/**
 * Copying and decoding run off this coroutine's context; if the copy fails, the canvas and design
 * stay untouched.
 */
private suspend fun FeatureGraphicActivity.applyPickedScreenshot(uris: List<Uri>) {
    val target = File(store.sourcesDir(pkg), "screen_${System.currentTimeMillis()}.png")
    val copied = withContext(lx1.b()) { copyScreenshot(uris, target) }
    if (!copied) { toast(getString(ResourceIds.screenshotFailed)); return }
    val named = File(store.sourcesDir(pkg), "screen_000_${System.currentTimeMillis()}.png")
    target.renameTo(named)
    canvasView.screenshot = withContext(lx1.b()) { decodeScreenshot(named) }
    // Show the existing device element; otherwise add one.
    val d = design
    val existing = d.find(ElementKind.DEVICE)
    if (existing == null) d.elements.add(Element(ElementKind.DEVICE, 0.80f, 0.62f, scale = 1.05f))
    else existing.visible = true
    // Marked changed only once the screenshot and device element are both in place.
    changed()
    renderElementPanel()
}
