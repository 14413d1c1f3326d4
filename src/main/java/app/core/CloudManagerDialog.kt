/*
 * Shows a dialog listing the sites that the hosting client reports, with a delete button for each.
 * One reload function clears the list, shows a loading caption, fetches the sites in the
 * activity's lifecycle scope and fills in the rows. After a successful delete it calls reload
 * again, so the list always reflects the server's current state.
 */
package app.core

import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Components
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens
import kotlinx.coroutines.launch

/** Lists the sites this device published, with a delete action for each. */
object CloudManagerDialog {

    fun showCloudManager(activity: AppCompatActivity, client: SiteHostingClient, appId: String, onChanged: () -> Unit) {
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Space.lg, Space.md, Space.lg, Space.md)
        }
        // The Done button has no listener, so it only closes the dialog.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.cm_title))
            .setView(ScrollView(activity).apply { addView(box) })
            .setPositiveButton(activity.getString(R.string.common_done), null)
            .create()

        fun caption(text: String) = TextView(activity).apply {
            this.text = text
            AppType.apply(this, AppType.Role.Body, Tokens.onSurfaceVariant(activity))
        }

        // The function is declared before it is assigned so that the lambda can refer to itself.
        // The delete handler inside it calls reload.
        lateinit var reload: () -> Unit
        reload = {
            box.removeAllViews()
            box.addView(caption(activity.getString(R.string.cm_loading)))
            activity.lifecycleScope.launch {
                // If the fetch fails, the loading caption is replaced by the error's message (or a
                // generic one) and no rows are drawn.
                val sites = try {
                    client.listSites()
                } catch (e: Exception) {
                    box.removeAllViews()
                    box.addView(caption(e.message ?: activity.getString(R.string.cm_load_error)))
                    return@launch
                }
                // This clears the loading caption before the rows or the empty notice are added.
                box.removeAllViews()
                if (sites.isEmpty()) box.addView(caption(activity.getString(R.string.cm_empty)))
                sites.forEach { site ->
                    val label = site.customHostname?.takeIf { site.customActive } ?: site.host
                    box.addView(TextView(activity).apply {
                        // The row whose app id matches this app gets a distinct label.
                        text = if (site.appId == appId) activity.getString(R.string.cm_this_app, label) else label
                        AppType.apply(this, AppType.Role.BodyStrong, Tokens.onSurface(activity))
                        setPadding(0, Space.md, 0, 0)
                    })
                    box.addView(caption("${site.appName} · ${site.status}"))
                    box.addView(Components.button(activity, activity.getString(R.string.cm_delete), Components.ButtonStyle.Text).apply {
                        contentDescription = activity.getString(R.string.cm_delete_site, label)
                        setOnClickListener {
                            activity.lifecycleScope.launch {
                                try {
                                    // The site is deleted by its own app id, which may belong to a
                                    // different app than this one.
                                    client.unpublishSite(site.appId)
                                    Toast.makeText(activity, activity.getString(R.string.cs_unpublish_done), Toast.LENGTH_SHORT).show()
                                    // The caller is notified first, then the list is fetched
                                    // again. A failed delete only shows a toast and leaves the
                                    // list as it is.
                                    onChanged()
                                    reload()
                                } catch (e: Exception) {
                                    Toast.makeText(activity, e.message ?: activity.getString(R.string.cs_unpublish_failed), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    })
                }
            }
        }
        // The fetch runs asynchronously, so the dialog opens showing the loading caption and fills
        // in later.
        reload()
        dialog.show()
    }
}
