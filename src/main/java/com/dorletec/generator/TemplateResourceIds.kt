package com.dorletec.generator

import android.content.Context
import core.ArscTable

/**
 * Ids looked up by name in the template_resources.arsc snapshot; parse fails if any required name
 * is absent.
 */
data class TemplateResourceIds(
    val icLauncher: Int,
    val icLauncherRound: Int,
    val themeHidden: Int,
    val themeSplash: Int,
    val themeTemplate: Int,
    val themeFullscreen: Int,
    val oneSignalPermissionsTheme: Int,
    val filePaths: Int,
    val cameraPaths: Int,
    val fileViewerPaths: Int,
    val widgetInfo: Int,
    val localNotificationsPaths: Int,
    val playCoreTheme: Int,
    val altIcons: List<Int>,
    /** The Android TV banner (drawable/appmint_tv_banner), or 0 when the snapshot has none. Use [requireTvBanner] on a TV build. */
    private val tvBanner: Int,
) {
    /** The TV banner's resource id. Fails on a snapshot without it, since a TV build points `android:banner` at it. */
    fun requireTvBanner(): Int {
        check(tvBanner != 0) {
            "template_resources.arsc has no drawable/appmint_tv_banner, which an Android TV build points android:banner at. Regenerate the snapshot: gradlew :app:stampTemplateSnapshot"
        }
        return tvBanner
    }

    /**
     * Immersive kiosk also gets the fullscreen theme, even when enableFullscreen is false.
     */
    fun selectTheme(config: ApkConfig): Int = if (config.enableFullscreen || config.enableImmersiveKiosk) {
        themeFullscreen
    } else {
        themeTemplate
    }

    companion object {
        // Resource names the generated manifest refers to; each has to resolve to an id in the snapshot.
        val requiredResources: List<String> = listOf(
            "mipmap/ic_launcher",
            "mipmap/ic_launcher_round",
            "style/Theme.Hidden",
            "style/Theme.DorleTec.Splash",
            "style/Theme.DorleTec.Template",
            "style/Theme.DorleTec.Template.Fullscreen",
            "style/OneSignal.Theme.Translucent",
            "xml/file_paths",
            "xml/ioncamera_paths",
            "xml/ionfileviewer_paths",
            "xml/appwright_widget_info",
            "style/Theme.PlayCore.Transparent",
            "xml/localnotifications_provider_paths",
        )

        /**
         * Volatile so the unlocked first read sees a fully built instance published by another
         * thread.
         */
        @Volatile
        private var instance: TemplateResourceIds? = null

        fun load(context: Context): TemplateResourceIds =
            instance ?: synchronized(this) {
                // Checked again under the lock, so a thread that waited reuses the instance
                // another thread just built instead of parsing the asset again.
                instance ?: run {
                    // If opening or parsing throws, instance stays null and the next load tries
                    // again.
                    parse(context.assets.open("template_resources.arsc").use { it.readBytes() })
                        .also { instance = it }
                }
            }

        fun parse(arsc: ByteArray): TemplateResourceIds {
            val table = ArscTable(arsc)
            // Fail here, by name, rather than later in the launched app with an opaque resource lookup error.
            val missing = requiredResources.filter { table.findId(it) == null }
            // Every missing name is reported together in one IllegalStateException.
            check(missing.isEmpty()) {
                "template_resources.arsc has no entry for: ${missing.joinToString(", ")}. The generated app's manifest " +
                    "would reference a resource that does not exist (a dangling icon, theme or FileProvider paths file). " +
                    "A resource referenced ONLY by the generated manifest looks unused to the resource shrinker and gets " +
                    "stripped — pin it in template/src/main/res/raw/keep.xml, then regenerate the snapshot with: " +
                    "gradlew :app:stampTemplateSnapshot"
            }
            // The !! never fires here: id is only called with names from requiredResources, all
            // found above.
            fun id(name: String): Int = table.findId(name)!!
            // With alt1, alt2 and alt4 present, altIcons holds two ids; alt4 is skipped after the
            // gap at alt3.
            return TemplateResourceIds(
                icLauncher = id("mipmap/ic_launcher"),
                icLauncherRound = id("mipmap/ic_launcher_round"),
                themeHidden = id("style/Theme.Hidden"),
                themeSplash = id("style/Theme.DorleTec.Splash"),
                themeTemplate = id("style/Theme.DorleTec.Template"),
                themeFullscreen = id("style/Theme.DorleTec.Template.Fullscreen"),
                oneSignalPermissionsTheme = id("style/OneSignal.Theme.Translucent"),
                filePaths = id("xml/file_paths"),
                cameraPaths = id("xml/ioncamera_paths"),
                fileViewerPaths = id("xml/ionfileviewer_paths"),
                widgetInfo = id("xml/appwright_widget_info"),
                localNotificationsPaths = id("xml/localnotifications_provider_paths"),
                playCoreTheme = id("style/Theme.PlayCore.Transparent"),
                // Alternate icons are numbered from 1; the list stops at the first missing one.
                altIcons = (1..4).map { table.findId("mipmap/ic_launcher_alt$it") }.takeWhile { it != null }.map { it!! },
                // Optional: 0 when the snapshot has no TV banner; requireTvBanner() fails if a TV build needs it.
                tvBanner = table.findId("drawable/appmint_tv_banner") ?: 0,
            )
        }
    }
}
