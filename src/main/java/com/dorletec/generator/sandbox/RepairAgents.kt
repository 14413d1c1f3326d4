package com.dorletec.generator.sandbox

import android.content.Context
import com.dorletec.generator.cloud.CloudWallet

/** Makes the model the sandbox's repair steps talk to: the AppMint worker agent for the signed-in wallet. */
object RepairAgents {
    /** FIXER reads the error and proposes edits; APPLIER relocates snippets that no longer match. */
    enum class Role { FIXER, APPLIER }

    fun createAgent(context: Context, role: Role): ModelProvider =
        RepairAgent(userId = CloudWallet.effectiveUserId(context.applicationContext))
}
