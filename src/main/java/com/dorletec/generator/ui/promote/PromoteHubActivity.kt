/*
 * Builds the promote hub: saved app profiles, a form to add one, and tool launchers plus a launch
 * checklist for the selected package. All data lives in PromoteStore, and the activity keeps only
 * the selected package. render rebuilds the two dynamic boxes on every resume, after an add, on
 * selection and after the video URL is saved. The video URL dialog checks input before anything is
 * stored.
 */
package com.dorletec.generator.ui.promote

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.core.DeviceSpec
import app.core.PromoteProfile
import app.core.PromoteStore
import app.core.ResourceIds
import com.dorletec.generator.R
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens
import kotlin.text.trim

/**
 * Dialog for the promo video URL. A blank value or one accepted by [DeviceSpec.isVideoUrl]
 * is saved; anything else shows an error below the field.
 */
fun videoUrlDialog(activity: Activity, store: PromoteStore, pkg: String, onSaved: () -> Unit) {
    val ui = PromoUi
    val body = ui.dialogBody(activity, activity.getString(ResourceIds.videoUrlPrompt))
    // The field starts with the URL already stored in the checklist, so saving unchanged text
    // keeps it.
    val field = ui.field(activity, "https://youtu.be/…").apply {
        setText(store.getChecklist(pkg).videoUrl)
        inputType = android.text.InputType.TYPE_TEXT_VARIATION_URI or android.text.InputType.TYPE_CLASS_TEXT
    }
    val err = ui.text(activity, activity.getString(ResourceIds.videoUrlInvalid), AppType.Role.Caption, Tokens.error(activity)).apply {
        visibility = View.GONE
    }
    body.addView(field, ui.lpMatch(Space.md))
    body.addView(err)
    // A null positive listener is replaced after show, so the dialog stays open on invalid input
    // instead of auto-dismissing.
    val dialog = ui.dialog(activity).setTitle(ResourceIds.videoUrlTitle).setView(body)
        .setPositiveButton(ResourceIds.save, null)
        .setNegativeButton(ResourceIds.cancel, null)
        .create()
    // The positive button only exists once the dialog is shown, so its click handler is set here.
    dialog.setOnShowListener {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val url = field.text.toString().trim()
            // An empty value passes, so saving a cleared field removes the stored URL.
            if (url.isNotEmpty() && !DeviceSpec.isVideoUrl(url)) {
                err.visibility = View.VISIBLE
            } else {
                store.updateChecklist(pkg) { it.copy(videoUrl = url, updatedAt = System.currentTimeMillis()) }
                dialog.dismiss()
                // onSaved runs after the checklist is written, so a caller that re-renders reads
                // the new URL.
                onSaved()
            }
        }
    }
    dialog.show()
}

/**
 * Promote hub: the apps being promoted (add one with its name, package and description) and, for
 * the chosen app, its launch checklist and the promote tools, each opened with the app's package.
 */
class PromoteHubActivity : AppCompatActivity() {

    lateinit var store: PromoteStore
    /**
     * Package whose tools and checklist are shown; render resets it to the first profile when it
     * matches none, or to null when there are no profiles.
     */
    var selected: String? = null
    private lateinit var appsBox: LinearLayout
    private lateinit var toolsBox: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = PromoteStore(this)
        // A package passed in the intent wins over the last package the store remembers.
        selected = intent.getStringExtra(PromoteBaseActivity.EXTRA_PACKAGE) ?: store.getLastPackage()
        val ui = PromoUi
        val root = ui.root(this)
        root.addView(ui.topBar(this, getString(R.string.promote_hub_title), null))
        val (page, column) = ui.page(this)
        // Zero height with weight 1 makes the page fill the space below the top bar.
        root.addView(page, LinearLayout.LayoutParams(ui.MATCH, 0, 1f))

        column.addView(ui.section(this, getString(R.string.promote_hub_apps), getString(R.string.promote_hub_apps_hint)))
        appsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(appsBox)

        column.addView(ui.section(this, getString(R.string.promote_hub_add), null))
        val name = ui.field(this, getString(R.string.promote_hub_name_hint))
        val pkg = ui.field(this, getString(R.string.promote_hub_package_hint))
        val about = ui.field(this, getString(R.string.promote_hub_description_hint), multiline = true, minLines = 2)
        listOf(name, pkg, about).forEach { column.addView(it, ui.lpMatch(Space.sm)) }
        column.addView(ui.button(this, getString(R.string.promote_hub_add_button), PromoUi.Btn.TONAL) {
            val p = pkg.text.toString().trim()
            // The package needs at least two dot-separated parts, each starting with a letter:
            // "com.example" passes, while "example" and "com.1app" fail. A blank name also puts
            // the error on the package field.
            if (name.text.isBlank() || !p.matches(Regex("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+$"))) {
                pkg.error = getString(R.string.promote_hub_add_invalid)
                return@button
            }
            store.saveProfile(PromoteProfile.createNew(name.text.toString(), p, about.text.toString()))
            listOf(name, pkg, about).forEach { it.setText("") }
            // Selecting the new package makes render show its tools straight away.
            selected = p
            render()
        }, ui.lpMatch(Space.sm))

        toolsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(toolsBox)
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        // Rendering on resume picks up checklist and profile changes made in the tool activities.
        render()
    }

    private fun render() {
        val ui = PromoUi
        val profiles = store.getProfiles()
        // Example: if the profiles are a.b and c.d and selected is x.y, selected becomes a.b.
        if (profiles.none { it.packageName == selected }) selected = profiles.firstOrNull()?.packageName
        appsBox.removeAllViews()
        if (profiles.isEmpty()) {
            appsBox.addView(ui.text(this, getString(R.string.promote_hub_empty), AppType.Role.Body, Tokens.onSurfaceVariant(this)))
        }
        profiles.forEach { p ->
            appsBox.addView(ui.button(this, "${p.appName} · ${p.packageName}",
                if (p.packageName == selected) PromoUi.Btn.PRIMARY else PromoUi.Btn.OUTLINE) {
                selected = p.packageName
                render()
            }.apply { tag = p.packageName }, ui.lpMatch(Space.xs))
        }
        toolsBox.removeAllViews()
        // With no selection, or a profile the store no longer returns, the tools box stays empty.
        val pkg = selected ?: return
        val profile = store.getProfile(pkg) ?: return
        val list = store.getChecklist(pkg)
        toolsBox.addView(ui.section(this, getString(R.string.promote_hub_tools, profile.appName), null))
        // Each tool button starts its activity with the selected package through
        // PromoteBaseActivity.intent.
        fun tool(label: Int, cls: Class<out PromoteBaseActivity>) =
            toolsBox.addView(ui.button(this, getString(label), PromoUi.Btn.OUTLINE) {
                startActivity(PromoteBaseActivity.intent(this, cls, pkg))
            }, ui.lpMatch(Space.sm))
        tool(R.string.promote_tool_listing, ListingWriterActivity::class.java)
        tool(R.string.promote_tool_qr, QrShareActivity::class.java)
        tool(R.string.promote_tool_feature, FeatureGraphicActivity::class.java)
        tool(R.string.promote_tool_studio, ScreenshotStudioActivity::class.java)
        tool(R.string.promote_tool_video, PromoVideoActivity::class.java)
        toolsBox.addView(ui.button(this, getString(R.string.promote_tool_video_url), PromoUi.Btn.OUTLINE) {
            // Re-rendering after save updates the video line of the checklist.
            videoUrlDialog(this, store, pkg) { render() }
        }, ui.lpMatch(Space.sm))

        toolsBox.addView(ui.section(this, getString(R.string.promote_hub_checklist), null))
        fun line(done: Boolean, text: String) = toolsBox.addView(ui.text(this,
            (if (done) "✓ " else "○ ") + text, AppType.Role.Body,
            if (done) Tokens.success(this) else Tokens.onSurfaceVariant(this)))
        // The listing counts as done when the checklist has a title or the store holds a listing
        // for the package.
        line(list.title.isNotBlank() || store.getListing(pkg) != null, getString(R.string.promote_check_listing))
        line(list.featureGraphic.isNotBlank(), getString(R.string.promote_check_feature))
        // Screenshot counts are summed across the map: {phone=0, tablet=2} gives 2, so the line is
        // ticked.
        line(list.screenshots.values.sum() > 0, getString(R.string.promote_check_screens))
        // Once set, the URL itself is shown in the checklist line.
        line(list.videoUrl.isNotBlank(), if (list.videoUrl.isBlank()) getString(R.string.promote_check_video)
            else getString(R.string.promote_check_video_set, list.videoUrl))
    }
}
