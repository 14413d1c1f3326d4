package app.core

import android.content.Context

object SandboxFlags {

    fun isNodeSandboxEnabled(context: Context): Boolean {
        // The flag stays false until it is set.
        return context.getSharedPreferences("appmint_sandbox_flags", Context.MODE_PRIVATE).getBoolean("phase0_node_sandbox_enabled", false)
    }

    fun setNodeSandboxEnabled(context: Context, enabled: Boolean) {
        // apply() writes to disk asynchronously, but reads in this process see the value at once.
        context.getSharedPreferences("appmint_sandbox_flags", Context.MODE_PRIVATE).edit()
            .putBoolean("phase0_node_sandbox_enabled", enabled)
            .apply()
    }

    /**
     * The machine's own Node toolchain directory (laid out as the prepared sandbox: `lib/libnode.so`,
     * `lib/libesbuild.so`, `npm/bin/npm-cli.js`, `node_modules/`), or null to use the downloaded one.
     */
    fun machineToolchainDir(context: Context): java.io.File? =
        context.getSharedPreferences("appmint_sandbox_flags", Context.MODE_PRIVATE).getString("machine_toolchain_dir", null)?.let { java.io.File(it) }

    fun setMachineToolchainDir(context: Context, dir: java.io.File?) {
        context.getSharedPreferences("appmint_sandbox_flags", Context.MODE_PRIVATE).edit()
            .putString("machine_toolchain_dir", dir?.absolutePath)
            .apply()
    }
}
