package com.dorletec.generator.ui

/** One entry of the feature showcase. */
data class Feature(val iconRes: Int, val title: String, val caption: String, val prompt: String, val needsSetup: (() -> Boolean)?, val setupName: String?)
