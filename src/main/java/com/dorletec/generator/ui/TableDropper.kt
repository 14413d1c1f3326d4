package com.dorletec.generator.ui

import app.core.SupabaseDeployer

/** Deletes each listed table and returns the deployer's result for each. */
class TableDropper(
    private val tables: List<SupabaseDeployer.BackendTable>,
    private val deployer: SupabaseDeployer,
) {

    /**
     * Drops go in list order; an exception stops the remaining ones.
     */
    fun run(): List<SupabaseDeployer.StepResult> =
        tables.map { deployer.dropTable(it.schema, it.name) }
}
