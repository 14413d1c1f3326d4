package com.dorletec.generator.ui

import app.core.SupabaseClient

/** Asks the picker to ensure the per-app schema for the given project ref. */
class SchemaExposure(
    private val picker: SupabaseClient, private val ref: String, private val schemaName: String,
) {

    /**
     * Exceptions from ensureSchemaExposed reach the caller unchanged.
     */
    suspend fun run(): SupabaseClient.SchemaResult = picker.ensureSchemaExposed(ref, schemaName)
}
