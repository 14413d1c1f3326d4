package com.dorletec.generator.ui

/** A tappable picker row (title/subtitle + optional badge + optional status tag). */
data class ProjectSwitcherRow(val title: String, val subtitle: String, val badge: String?, val statusTag: String?, val onPick: () -> Unit)
