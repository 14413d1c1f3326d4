/*
 * Plain data for a status banner: texts, accent and optional action.
 */
package com.dorletec.generator.ui

data class Banner(
    val title: String,
    val subtitle: String,
    val accent: Int,
    val ctaText: String?,
    val cta: (() -> Unit)?
)
