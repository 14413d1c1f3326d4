package com.dorletec.generator.sandbox

import android.content.Context
import app.core.SandboxFlags
import java.io.File

/** Points the sandbox at the machine's node/npm laid out as its toolchain (installed once from the npm registry). */
fun useMachineToolchain(ctx: Context) {
    val dir = File(System.getProperty("user.home"), ".cache/generator-sandbox-toolchain")
    val p = ProcessBuilder("sh", "tools/sandbox-toolchain.sh", dir.absolutePath).redirectErrorStream(true).start()
    val log = p.inputStream.bufferedReader().readText()
    check(p.waitFor() == 0) { log }
    SandboxFlags.setMachineToolchainDir(ctx, dir)
}
