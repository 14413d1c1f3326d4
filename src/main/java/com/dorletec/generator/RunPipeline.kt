/*
 * Creates BuildSigning from a new ApkSigner and the given config.
 */
package com.dorletec.generator

import app.core.ApkSigner

internal fun MainActivity.runPipeline(config: ApkConfig): BuildSigning? = BuildSigning.create(ApkSigner(this), config)
