/*
 * Holds one guide step: its title and description, plus an optional code snippet, link, link label
 * and downloads.
 */
package com.dorletec.generator.ui

data class GuideStep(
    val title: String,
    val description: String,
    val code: String? = null,
    val link: String? = null,
    val linkText: String? = null,
    val downloads: List<Pair<String, String>> = emptyList(),
    val downloadLabel: String? = null
)
