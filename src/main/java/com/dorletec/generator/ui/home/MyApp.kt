package com.dorletec.generator.ui.home

import app.core.R
import com.dorletec.generator.data.AppProjectIndex

/**
 * One entry in the "My Apps" list; `open` and `delete` are supplied by the
 * caller.
 */
data class MyApp(
    val name: String,
    val kind: String,
    val mode: AppProjectIndex.Mode?,
    val iconRes: Int,
    val version: String?,
    val updatedAt: Long,
    val delete: () -> Unit,
    val deleteBody: Int = R.string.delete_tile_body,
    val open: () -> Unit,
)
