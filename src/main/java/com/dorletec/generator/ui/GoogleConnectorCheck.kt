package com.dorletec.generator.ui

import android.widget.Toast
import app.core.SupabaseDeployer
import com.dorletec.generator.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the deployer's Google sign-in check and shows its outcome in a toast; a failed check counts as no result. */
internal suspend fun AiAppCreationActivity.checkGoogleConnector() {
    // Any exception from the check becomes null, which shows the page note instead of failing.
    val r = try { SupabaseDeployer(keyStore).ensureGoogleAuth() } catch (e: Exception) { null }
    // Toasts must be shown on the main thread.
    withContext(Dispatchers.Main) {
        val msg = when { r == null -> getString(R.string.ai_google_page_note); r.ok -> getString(R.string.ai_google_ok); r.skipped -> getString(R.string.ai_google_skip, r.detail); else -> getString(R.string.ai_google_pending, r.detail) }
        Toast.makeText(this@checkGoogleConnector, msg, Toast.LENGTH_LONG).show()
    }
}
