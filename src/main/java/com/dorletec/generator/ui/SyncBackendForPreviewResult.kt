/*
 * Reports the outcome of a backend sync for the preview: a toast when nothing failed, a sign-in
 * prompt if any failure reads as an auth error, otherwise one chat bubble listing every failed
 * step.
 */
package com.dorletec.generator.ui

import android.widget.Toast
import com.dorletec.generator.R
import app.core.AuthErrors
import app.core.SupabaseDeployer

fun AiAppCreationActivity.syncBackendForPreviewResult(
    failed: List<SupabaseDeployer.StepResult>
) {
    if (failed.isEmpty()) {
        Toast.makeText(this, getString(R.string.ai_preview_backend_synced), Toast.LENGTH_SHORT).show()
        return
    }
    for (f in failed) {
        // Each detail is tested both as-is and prefixed with "HTTP ", and the first match ends the
        // method.
        if (AuthErrors.isAuthError("HTTP ${f.detail}") || AuthErrors.isAuthError(f.detail)) {
            val list = failed.joinToString("; ") { "${it.step}: ${it.detail}" }
            addChatBubble(getString(R.string.ai_preview_backend_need_signin), isUser = false)
            supabaseSignInExpiredShown = false
            showSupabaseSignInExpired(null); return
        }
    }
    addChatBubble(
        getString(
            R.string.ai_preview_backend_sync_failed,
            failed.joinToString("\n") { "\u2022 ${it.step}: ${it.detail}" }
        ),
        isUser = false
    )
}
