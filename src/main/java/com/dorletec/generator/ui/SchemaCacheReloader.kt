package com.dorletec.generator.ui

import app.core.SupabaseDeployer

/** Reloads the deployer's schema cache and returns its result. */
class SchemaCacheReloader(private val deployer: SupabaseDeployer) {

    /**
     * Non-suspending, so the caller picks the thread; null passes through unchanged.
     */
    fun run(): String? = deployer.reloadSchemaCache()
}
