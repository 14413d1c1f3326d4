/*
 * Replaces guide step text with localized string resources found by a naming scheme. The scheme is
 * guide_<section>_<index>_title/desc/linktext, with the section key turned from camelCase into
 * snake_case. Steps keep their original text whenever resources are missing or cannot be read.
 */
package com.dorletec.generator.ui

import android.content.Context

object GuideStepsTranslations {

    /**
     * Puts an underscore before each capital and lowercases it. For example, "facebookLogin"
     * becomes "facebook_login", and "FacebookLogin" becomes "_facebook_login".
     */
    private fun sectionToSnake(sectionKey: String): String =
        sectionKey.replace("([A-Z])".toRegex()) { m -> "_${m.value.lowercase()}" }

    fun translate(steps: List<GuideStep>, sectionKey: String, context: Context): List<GuideStep> {
        val pkg = context.packageName
        val resolver = context.resources
        val sectionSnake = sectionToSnake(sectionKey)

        // The index is the step's position in the list, so the first step of "facebookLogin" looks
        // up guide_facebook_login_0_title.
        return steps.mapIndexed { index, step ->
            val titleKey = "guide_${sectionSnake}_${index}_title"
            val descKey = "guide_${sectionSnake}_${index}_desc"
            val linkKey = "guide_${sectionSnake}_${index}_linktext"

            // getIdentifier returns 0 when no such resource exists.
            val titleId = resolver.getIdentifier(titleKey, "string", pkg)
            val descId = resolver.getIdentifier(descKey, "string", pkg)
            val linkId = resolver.getIdentifier(linkKey, "string", pkg)

            // A step is translated only if both its title and its description exist; otherwise it
            // is returned unchanged.
            if (titleId == 0 || descId == 0) return@mapIndexed step

            try {
                step.copy(
                    title = resolver.getString(titleId),
                    description = resolver.getString(descId),
                    linkText = if (linkId != 0 && step.linkText != null) {
                        try { resolver.getString(linkId) } catch (_: Exception) { step.linkText }
                    } else step.linkText
                )
            } catch (_: Exception) {
                step
            }
        }
    }
}
