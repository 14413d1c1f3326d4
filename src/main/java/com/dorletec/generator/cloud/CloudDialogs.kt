package com.dorletec.generator.cloud

import android.content.Context
import app.core.AccountInfo
import app.core.ResourceIds
import java.util.Locale

/** Shared texts and dialogs of the cloud screens. */
object CloudDialogs {

    /**
     * The plan's name as the cloud's plan list labels it; a plan the list lacks shows its id
     * capitalised; a read-only account says so after the name.
     */
    fun describePlan(ctx: Context, info: AccountInfo): String {
        val name = info.plans[info.plan]?.label?.takeIf { it.isNotBlank() }
            ?: info.plan.replaceFirstChar { it.titlecase(Locale.getDefault()) }
        return if (info.readOnly) ctx.getString(ResourceIds.cloud_plan_read_only, name) else name
    }
}
