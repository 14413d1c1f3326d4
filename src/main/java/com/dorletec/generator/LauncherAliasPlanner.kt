package com.dorletec.generator


/**
 * Plans the launcher activity-aliases of a generated app: with alternate icons, the launcher entry
 * moves from SplashActivity to one alias per icon (the default one enabled, the others disabled).
 */
object LauncherAliasPlanner {
    /** The template has at most four alternate icon slots (ic_launcher_alt1..4). */
    const val MAX_ALTERNATE_ICONS = 4

    const val DEFAULT_ALIAS = "com.dorletec.template.LauncherDefault"

    fun alternateAliasName(slot: Int) = "com.dorletec.template.LauncherAlt$slot"

    /** An alternate icon kept for the build: its label and its image ([iconId] is the image uri). */
    data class PlannedIcon(val name: String, val iconId: String)

    /** Alternate icons with a label and an image, in the user's order, at most four. */
    fun filterAlternateIcons(config: ApkConfig): List<PlannedIcon> =
        config.alternateIcons.orEmpty()
            .filter { it.name.isNotBlank() && it.uri.isNotBlank() }
            .take(MAX_ALTERNATE_ICONS)
            .map { PlannedIcon(LauncherAlias.sanitizeLabel(it.name), it.uri) }

    fun hasAlternateIcons(config: ApkConfig): Boolean = filterAlternateIcons(config).isNotEmpty()

    /**
     * The aliases to declare: none without alternate icons; else the default alias on [iconId] plus
     * one disabled alias per alternate icon that has a template slot in [altIcons].
     */
    fun buildAliases(config: ApkConfig, iconId: Int, altIcons: List<Int>): List<LauncherAlias> {
        val icons = filterAlternateIcons(config).take(altIcons.size)
        if (icons.isEmpty()) return emptyList()
        return listOf(LauncherAlias(DEFAULT_ALIAS, iconId, true, config.appName)) +
            icons.mapIndexed { index, icon ->
                LauncherAlias(alternateAliasName(index + 1), altIcons[index], false, icon.name)
            }
    }

    /** Packages the launcher aliases need to see by name; aliases need none. */
    fun listRootPackages(config: ApkConfig): List<String> = emptyList()
}
