package com.dorletec.generator.sandbox

/**
 * The contract for the verification loop's repair phase: a pluggable policy
 * that takes a typecheck report and proposes file edits to apply.
 */
interface RepairStrategy {

    /**
     * An Edit replaces the whole file at relativePath rather than patching it, and NoEdit proposes
     * no change to the project.
     */
    sealed class RepairAction {
        /** A single overwrite of `relativePath` with `contents`. */
        data class Edit(val relativePath: String, val contents: String) : RepairAction()
        /** A batch of edits. */
        data class Edits(val edits: List<Edit>) : RepairAction()
        /** The strategy declined to produce an edit. */
        object NoEdit : RepairAction()
    }

    /**
     * Given the latest typecheck report, proposes the edits to apply.
     */
    suspend fun proposeEdits(
        tools: ProjectTools,
        report: TypecheckRunner.TypecheckReport
    ): RepairAction
}
