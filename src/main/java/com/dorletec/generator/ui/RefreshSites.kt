/*
 * Rebuilds the hosted-site list inside a LinearLayout from manager.listSites(), showing a single
 * caption when loading fails or no sites exist. For each site it adds a name line, a status
 * caption and action links to open, configure the cloud, download, redeploy and unpublish. A
 * delete note closes the list. The cloud manager's callback calls refreshSites again, which
 * redraws everything from scratch.
 */
package com.dorletec.generator.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.core.CloudManagerDialog
import app.core.ResourceIds
import app.core.SiteHostingClient
import com.dorletec.generator.R
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Tokens
import kotlinx.coroutines.launch

/** Re-reads the hosted sites and rebuilds their list. */
internal suspend fun AiAppCreationActivity.refreshSites(
    manager: SiteHostingClient,
    sitesHost: LinearLayout
) {
    // Old views are cleared only after listSites returns or throws, so the previous list stays
    // visible while loading; any Exception replaces the whole list with one error caption.
    val sites = try {
        manager.listSites()
    } catch (e: Exception) {
        sitesHost.removeAllViews()
        sitesHost.addView(TextView(this).apply {
            text = getString(ResourceIds.sites_load_failed); AppType.apply(this, AppType.Role.Caption, Tokens.error(this@refreshSites)); setPadding(0, dp(6), 0, dp(6))
        })
        return
    }
    sitesHost.removeAllViews()
    if (sites.isEmpty()) {
        sitesHost.addView(TextView(this).apply {
            text = getString(ResourceIds.sites_none); AppType.apply(this, AppType.Role.Caption, Tokens.onSurfaceVariant(this@refreshSites)); setPadding(0, dp(6), 0, dp(6))
        })
        return
    }
    for (site in sites) {
        sitesHost.addView(TextView(this).apply {
            // A blank appName falls back to the slug, e.g. appName "" with slug "shop" shows
            // "shop".
            text = site.appName.ifBlank { site.slug }; AppType.apply(this, AppType.Role.BodyStrong, Tokens.onSurface(this@refreshSites))
            setPadding(0, dp(10), 0, 0)
        })
        // A custom hostname that is active reads as on, one not yet active reads as pending, and
        // no hostname reads as off.
        val assetsLabel = if (site.customHostname != null && site.customActive)
            getString(ResourceIds.cloud_assets_on, site.customHostname)
        else if (site.customHostname != null)
            getString(ResourceIds.cloud_assets_pending, site.customHostname)
        else getString(ResourceIds.cloud_assets_off)
        // Extra note for sites that aren't simply live.
        val statusNote = when (site.status) {
            "pending_review" -> getString(ResourceIds.status_pending)
            "grace" -> getString(ResourceIds.status_grace)
            "suspended" -> getString(ResourceIds.status_suspended)
            else -> ""
        }
        // Statuses outside the three listed give an empty note, so site_status still receives two
        // arguments; the caption uses the error color only for a pending custom hostname.
        sitesHost.addView(TextView(this).apply {
            text = getString(ResourceIds.site_status, assetsLabel, statusNote)
            AppType.apply(this, AppType.Role.Caption,
                if (site.customHostname != null && !site.customActive) Tokens.error(this@refreshSites) else Tokens.onSurfaceVariant(this@refreshSites))
        })
        sitesHost.addView(actionLink(getString(ResourceIds.open_site, site.host)) {
            try {
                // Failures to start a viewer, such as no app handling the URL, are swallowed
                // without feedback.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(site.url)))
            } catch (_: Exception) {}
        })
        sitesHost.addView(actionLink(
            getString(if (site.customHostname != null) ResourceIds.cloud_domain else ResourceIds.cloud_configure)
        ) {
            // Opens the cloud manager for this site and reloads the list afterwards.
            CloudManagerDialog.showCloudManager(this@refreshSites, manager, site.appId) {
                // The reload runs in the activity's lifecycleScope, so it is dropped if the
                // activity is destroyed first.
                lifecycleScope.launch { refreshSites(manager, sitesHost) }
            }
        })
        sitesHost.addView(actionLink(getString(ResourceIds.download_site)) {
            // A blank slug downloads under the name "project".
            downloadSiteCode(site.appId, site.slug.ifBlank { "project" })
        })
        sitesHost.addView(actionLink(getString(ResourceIds.redeploy_site)) {
            // The warning joins the host warning, a domain note only when a custom hostname is
            // set, and a fixed tail.
            val warning = buildString {
                append(getString(ResourceIds.redeploy_warning, site.host))
                // Sites with a custom domain get an extra note about it.
                if (site.customHostname != null) append(getString(ResourceIds.redeploy_warning_domain, site.customHostname))
                append(getString(ResourceIds.redeploy_warning_tail))
            }
            // Redeploy starts only from the confirm button; cancel just closes the dialog.
            AlertDialog.Builder(this@refreshSites)
                .setTitle(ResourceIds.redeploy_title)
                .setMessage(warning)
                .setPositiveButton(ResourceIds.redeploy_confirm) { _, _ ->
                    lifecycleScope.launch { redeploySite(manager, site, sitesHost) }
                }
                .setNegativeButton(ResourceIds.btn_cancel, null)
                .show()
        }.apply { setTextColor(Tokens.error(this@refreshSites)) })
        sitesHost.addView(actionLink(getString(R.string.conn_unpublish_site)) {
            // Unlike redeploy, unpublishing launches at once without a confirmation dialog; both
            // links use the error color.
            lifecycleScope.launch { unpublishSiteAndRefresh(manager, site, sitesHost) }
        }.apply { setTextColor(Tokens.error(this@refreshSites)) })
    }
    // Reached only when at least one site was listed, since failed and empty loads return earlier.
    sitesHost.addView(TextView(this).apply {
        text = getString(ResourceIds.sites_delete_note)
        AppType.apply(this, AppType.Role.Caption, Tokens.onSurfaceVariant(this@refreshSites)); setPadding(0, dp(10), 0, 0)
    })
}
