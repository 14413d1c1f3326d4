/*
 * Builds the preview images for a wizard step: an app icon for the basic and finish steps, a
 * splash bitmap for the display step, and null for anything else. Each image is loaded inside
 * runCatching, so any failure while rendering or decoding yields null instead of throwing.
 */
package com.dorletec.generator

import android.graphics.BitmapFactory
import android.net.Uri
import app.core.IconGenerator
import app.core.ImageLoader
import com.dorletec.generator.ui.wizard.StepPreview
import com.dorletec.generator.ui.wizard.StepPreviewSheet

suspend fun previewImagesLoader(
    step: StepPreview.Step,
    config: ApkConfig,
    activity: MainActivity,
): StepPreviewSheet.Images {
    val icon = if (step == StepPreview.Step.BASIC || step == StepPreview.Step.FINISH) {
        runCatching {
            // A blank app name is replaced with "A" before the icon is rendered.
            val bytes = IconGenerator().buildIconPng(
                activity,
                config.customIconUri,
                config.appName.ifBlank { "A" },
                192,
                config.accentColor,
            )
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()
    } else null
    // Splash is only computed on the display step, because display is null on every other step.
    val display = if (step == StepPreview.Step.DISPLAY) StepPreview.display(config) else null
    val splash = display?.let {
        runCatching {
            // Falls back to a video frame when there is no image or it can't be decoded
            it.splashImageUri?.let { image ->
                ImageLoader.loadBitmap(activity.contentResolver, Uri.parse(image), 720)
            } ?: it.splashVideoUri?.let { video ->
                val bytes = SplashVideoTools.extractFrameJpeg(activity, video)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        }.getOrNull()
    }
    return StepPreviewSheet.Images(icon = icon, splash = splash)
}
