/*
 * Removes a published site, confirms it with a short toast, then reloads the site list into the
 * given layout.
 */
package com.dorletec.generator.ui

import android.widget.LinearLayout
import android.widget.Toast
import app.core.ResourceIds
import app.core.SiteHostingClient

/**
 * The refresh runs only after the unpublish call returns. An exception from either call shows a
 * long toast with its message, or a fallback text when the message is null.
 */
internal suspend fun AiAppCreationActivity.unpublishSiteAndRefresh(manager: SiteHostingClient, site: SiteHostingClient.SiteSummary, sitesHost: LinearLayout) = try { manager.unpublishSite(site.appId); Toast.makeText(this, getString(ResourceIds.siteRemoved), Toast.LENGTH_SHORT).show(); refreshSites(manager, sitesHost) } catch (e: Exception) { Toast.makeText(this, e.message ?: getString(ResourceIds.couldNotRemoveSite), Toast.LENGTH_LONG).show() }
