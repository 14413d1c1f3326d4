/*
 * Defines two benchmark cases that each write one TSX fixture into a project and then judge the
 * typecheck report produced for it. Each case pairs a mutate lambda, which writes src/AppData.tsx
 * through ProjectStore.writeProjectFile and returns that call's SandboxResult, with an
 * assertReport lambda that maps a TypecheckRunner report to Pass or Fail. Both fixtures target the
 * same relative path, so whichever runs last decides the file's contents.
 */
package com.dorletec.generator.sandbox

import java.io.File

/**
 * Typed-contract regression set: a project that uses a typed hook must
 * compile without errors when called correctly, and a call missing a
 * required argument must be caught by the compiler.
 *
 * Two cases:
 *   - P4a: required arg passed → no errors.
 *   - P4b: missing required arg → TS2554.
 */
object TypedContractTests {

    /**
     * A new list is built on every call; the two ids are distinct so the cases can be told apart
     * in results.
     */
    fun cases(): List<SandboxBenchmark.BenchmarkCase> = listOf(
        SandboxBenchmark.BenchmarkCase(
            id = "p4a_typed_contract_right_signature_compiles",
            description = "useCollection<T>('name') with correct arg count compiles green.",
            mutate = { store, project -> rightSignatureFixture(store, project) },
            assertReport = { rep -> rightSignatureCheck(rep) },
        ),
        SandboxBenchmark.BenchmarkCase(
            id = "p4b_typed_contract_wrong_signature_is_caught",
            description = "useCollection() with missing arg yields TS2554 (real compiler catch).",
            mutate = { store, project -> wrongSignatureFixture(store, project) },
            assertReport = { rep -> wrongSignatureCheck(rep) },
        ),
    )

    /**
     * The fixture passes the string "tasks" as the hook's single argument, so a clean compile is
     * the expected outcome.
     */
    private fun rightSignatureFixture(
        store: ProjectStore,
        project: ProjectStore.Project,
    ): SandboxResult<Unit> = store.writeProjectFile(
        project = project,
        relPath = "src/AppData.tsx",
        contents =
            "import { useCollection } from \"@appmint/frame/data\";\n" +
                "type Task = { id: string; title: string };\n" +
                "export function Tasks(): JSX.Element {\n" +
                "  const tasks = useCollection<Task>(\"tasks\");\n" +
                "  return <div>{tasks.rows.length} tasks</div>;\n" +
                "}",
    )

    /**
     * Any error fails the case; the message lists at most three diagnostics, each message cut to
     * 60 characters, so five errors yield three "code: message" entries joined by commas.
     */
    private fun rightSignatureCheck(rep: TypecheckRunner.TypecheckReport): SandboxBenchmark.AssertOutcome =
        if (!rep.hasErrors) SandboxBenchmark.AssertOutcome.Pass
        else SandboxBenchmark.AssertOutcome.Fail(
            "right-signature call had errors: " +
                rep.diagnostics.take(3).joinToString { "${it.code}: ${it.message.take(60)}" },
        )

    /**
     * Identical to the right-signature fixture except that the call has no argument.
     */
    private fun wrongSignatureFixture(
        store: ProjectStore,
        project: ProjectStore.Project,
    ): SandboxResult<Unit> = store.writeProjectFile(
        project = project,
        relPath = "src/AppData.tsx",
        contents =
            "import { useCollection } from \"@appmint/frame/data\";\n" +
                "type Task = { id: string; title: string };\n" +
                "export function Tasks(): JSX.Element {\n" +
                "  const tasks = useCollection<Task>(); // missing required 'name' arg\n" +
                "  return <div>{tasks.rows.length} tasks</div>;\n" +
                "}",
    )

    /**
     * Only the presence of TS2554 counts; other diagnostics alongside it still pass, and a clean
     * report fails with an empty code list, printed as "[]".
     */
    private fun wrongSignatureCheck(rep: TypecheckRunner.TypecheckReport): SandboxBenchmark.AssertOutcome =
        if (rep.diagnostics.any { it.code == "TS2554" })
            SandboxBenchmark.AssertOutcome.Pass
        else
            SandboxBenchmark.AssertOutcome.Fail(
                "expected TS2554 for missing arg; got " +
                    rep.diagnostics.map { it.code },
            )
}
