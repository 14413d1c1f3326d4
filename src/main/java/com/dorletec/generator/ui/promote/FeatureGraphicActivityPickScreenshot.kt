/*
 * Copies the picked screenshot into the package's sources directory off the main thread and
 * renames it with a screen_000_ prefix. It then loads it into the canvas, shows or adds the device
 * element, and re-renders the element panel.
 */
package com.dorletec.generator.ui.promote

import android.net.Uri
import app.core.ResourceIds
import app.core.Template.Element
import app.core.Template.ElementKind
import java.io.File
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

internal suspend fun FeatureGraphicActivity.applyPickedScreenshot(uris: List<Uri>) {
    val target = File(store.getSourcesDir(pkg), "screen_${System.currentTimeMillis()}.png")
    val copied = withContext(Dispatchers.IO) { saveScreenshot(this@applyPickedScreenshot, uris, target) }
    if (!copied) { toast(getString(ResourceIds.screenshotFailed)); return }
    val named = File(store.getSourcesDir(pkg), "screen_000_${System.currentTimeMillis()}.png")
    target.renameTo(named)
    canvasView.screenshot = withContext(Dispatchers.IO) { loadScreenshotFile(named) }
    // Show the existing device element; otherwise add one.
    val d = design
    val existing = d.elementOf(ElementKind.DEVICE)
    // A new device element goes at 0.80/0.62 with scale 1.05; an existing one is only made
    // visible, so its placement stays.
    if (existing == null) d.elements.add(Element(ElementKind.DEVICE, 0.80f, 0.62f, scale = 1.05f))
    else existing.visible = true
    changed()
    renderElementPanel()
}
