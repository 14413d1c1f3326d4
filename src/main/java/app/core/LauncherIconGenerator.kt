package app.core

import android.content.Context
import com.dorletec.generator.ApkConfig
import com.dorletec.generator.LauncherAliasPlanner

/**
 * Produces and patches the alternate launcher-icon resources; slot numbers are one-based.
 */
object LauncherIconGenerator {
    /**
     * toString prints "Spec", not the class name.
     */
    data class IconSpec(val densityFolder: String, val size: Int) {
        override fun toString(): String = "Spec(densityFolder=$densityFolder, size=$size)"
    }

    /**
     * Legacy icon pixel sizes are 48 scaled by 1, 1.5, 2, 3 and 4 for mdpi to xxxhdpi.
     */
    val legacySpecs = listOf(
        IconSpec("mipmap-mdpi-v4", 48),
        IconSpec("mipmap-hdpi-v4", 72),
        IconSpec("mipmap-xhdpi-v4", 96),
        IconSpec("mipmap-xxhdpi-v4", 144),
        IconSpec("mipmap-xxxhdpi-v4", 192)
    )

    /**
     * Foreground layers use the same scale on 108, for example 108 × 1.5 = 162 for hdpi.
     */
    val foregroundSpecs = listOf(
        IconSpec("mipmap-mdpi-v4", 108),
        IconSpec("mipmap-hdpi-v4", 162),
        IconSpec("mipmap-xhdpi-v4", 216),
        IconSpec("mipmap-xxhdpi-v4", 324),
        IconSpec("mipmap-xxxhdpi-v4", 432)
    )

    /**
     * Slot 1 gives "ic_launcher_alt1". Background and foreground names add "_bg" and "_fg".
     */
    fun baseResName(slot: Int) = "ic_launcher_alt$slot"

    fun backgroundResName(slot: Int) = "ic_launcher_alt${slot}_bg"

    fun foregroundResName(slot: Int) = "ic_launcher_alt${slot}_fg"

    fun buildIconFiles(context: Context, config: ApkConfig): Map<String, ByteArray> {
        val alternateIcons = LauncherAliasPlanner.filterAlternateIcons(config)
        if (alternateIcons.isEmpty()) return emptyMap()
        val generator = IconGenerator()
        val files = LinkedHashMap<String, ByteArray>()
        // Slots follow the order of filterAlternateIcons, so every method here must use that list
        // to keep slot numbers matched.
        alternateIcons.forEachIndexed { index, icon ->
            val slot = index + 1
            legacySpecs.forEach { spec ->
                files["base/res/${spec.densityFolder}/${baseResName(slot)}.png"] =
                    generator.buildIconPng(context, icon.iconId, config.appName, spec.size, config.accentColor)
            }
            foregroundSpecs.forEach { spec ->
                files["base/res/${spec.densityFolder}/${foregroundResName(slot)}.png"] =
                    generator.renderScaledIcon(context, icon.iconId, config.appName, spec.size, config.accentColor)
            }
        }
        return files
    }

    fun patchResourceTable(context: Context, config: ApkConfig, arsc: ByteArray): ByteArray {
        var result = arsc
        // Each patch works on the previous result, so every slot's background colour ends up in
        // one table.
        LauncherAliasPlanner.filterAlternateIcons(config).forEachIndexed { index, icon ->
            val slot = index + 1
            val generator = IconGenerator()
            // The background colour is the average border colour of that icon.
            val averageColor = generator.averageBorderColor(context, icon.iconId, config.appName, config.accentColor)
            result = SplashColorPatcher.patchArscColor(result, averageColor, backgroundResName(slot))
        }
        return result
    }

    fun patchProtoResources(context: Context, config: ApkConfig, pb: ByteArray): ByteArray {
        var result = pb
        LauncherAliasPlanner.filterAlternateIcons(config).forEachIndexed { index, icon ->
            val slot = index + 1
            val generator = IconGenerator()
            val averageColor = generator.averageBorderColor(context, icon.iconId, config.appName, config.accentColor)
            result = SplashColorPatcher.patchPbColor(result, averageColor, backgroundResName(slot))
        }
        return result
    }

    /**
     * Overwrites the template's existing files, whose paths come from the resource table. No new
     * entries are added.
     */
    fun buildAlternateIcons(context: Context, config: ApkConfig, arsc: ByteArray): Map<String, ByteArray> {
        val alternateIcons = LauncherAliasPlanner.filterAlternateIcons(config)
        if (alternateIcons.isEmpty()) return emptyMap()
        val resourceTable = core.ArscTable(arsc)
        val generator = IconGenerator()
        val replacements = LinkedHashMap<String, ByteArray>()
        alternateIcons.forEachIndexed { index, icon ->
            val slot = index + 1
            // Only PNG entries count for legacy icons. Foreground entries are not filtered.
            val existingLegacy = resourceTable.listEntries("mipmap/${baseResName(slot)}")
                .filter { it.endsWith(".png") }
            val existingForegrounds = resourceTable.listEntries("mipmap/${foregroundResName(slot)}")
            // A template with fewer files than densities fails here, naming the slot and the
            // counts found.
            if (existingLegacy.size < legacySpecs.size ||
                existingForegrounds.size < foregroundSpecs.size
            ) {
                error(
                    "The app template has no alternate icon slot $slot " +
                        "(found ${existingLegacy.size} legacy / ${existingForegrounds.size} foreground files). " +
                        "Regenerate the template snapshot: gradlew :app:stampTemplateSnapshot"
                )
            }
            // Matches on the density folder and falls back to the entry at the same index. The
            // size check above keeps that index in range.
            legacySpecs.forEachIndexed { entryIndex, spec ->
                val path = existingLegacy.firstOrNull { it.contains("/${spec.densityFolder}/") }
                    ?: existingLegacy[entryIndex]
                replacements[path] = generator.buildIconPng(
                    context, icon.iconId, config.appName, spec.size, config.accentColor
                )
            }
            foregroundSpecs.forEachIndexed { entryIndex, spec ->
                val path = existingForegrounds.firstOrNull { it.contains("/${spec.densityFolder}/") }
                    ?: existingForegrounds[entryIndex]
                replacements[path] = generator.renderScaledIcon(
                    context, icon.iconId, config.appName, spec.size, config.accentColor
                )
            }
        }
        return replacements
    }
}
