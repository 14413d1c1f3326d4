/*
 * Exposes the builder's dual-build-and-export step as a MainActivity extension, passing everything
 * through.
 */
package com.dorletec.generator

import android.net.Uri
import app.core.BuildResult

private fun MainActivity.buildApkBundle(
    builder: ApkBuilder,
    config: ApkConfig,
    templateUri: Uri,
    exportBoth: Boolean
): BuildResult = builder.buildBothAndExport(config, templateUri, exportBoth)
