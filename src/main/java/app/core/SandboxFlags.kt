package app.core

import android.content.Context

object SandboxFlags {

    fun isNodeSandboxEnabled(context: Context): Boolean {
        // Mode 0 is MODE_PRIVATE, and the flag stays false until it is set.
        return context.getSharedPreferences("appmint_sandbox_flags", 0).getBoolean("phase0_node_sandbox_enabled", false)
    }

    fun setNodeSandboxEnabled(context: Context, enabled: Boolean) {
        // apply() writes to disk asynchronously, but reads in this process see the value at once.
        context.getSharedPreferences("appmint_sandbox_flags", 0).edit()
            .putBoolean("phase0_node_sandbox_enabled", enabled)
            .apply()
    }
}
