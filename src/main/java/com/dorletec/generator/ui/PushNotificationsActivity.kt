/*
 * Builds the whole screen in code in onCreate: a scroll view of cards, where every card below the
 * app list sits in appPanel, which is visible only while an app is selected. Network calls run in
 * lifecycleScope coroutines, catch any exception and toast its message or a fallback string, then
 * reload what they changed. Each load method replaces one of the shared list fields (apps, sends,
 * automations, campaigns) and rebuilds its container from scratch. selectedApp drives the panel:
 * the loads and the actions that need an app return early while it is null. The composer creates
 * new sends or, while editingSend is set, updates a scheduled one.
 */
package com.dorletec.generator.ui

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import app.core.AppMintPushClient
import app.core.AppMintPushClient.Automation
import app.core.AppMintPushClient.InAppCampaign
import app.core.AppMintPushClient.InAppDay
import app.core.AppMintPushClient.PushApp
import app.core.AppMintPushClient.PushSend
import app.core.InAppBuilder
import app.core.PresetCatalog
import app.core.PushNotificationRenderer
import app.core.PushSpec
import app.core.deleteInApp
import app.core.saveInAppMessage
import app.core.toggleInApp
import app.core.uploadImage
import app.core.ThemeRes
import com.dorletec.generator.R
import com.dorletec.generator.ui.design.Components
import com.dorletec.generator.ui.design.DsToast
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Push center for the apps built with push: registered apps and their Firebase key, a composer
 * (title, text, image, link, design, audience, schedule), sends with their statistics (cancel,
 * delete, clear all), automations (save, remove), saved designs and in-app messages (a preset filled
 * in, previewed, saved as a campaign, listed with its day stats, deleted). Talks to the AppMint Push
 * service through [AppMintPushClient].
 */
class PushNotificationsActivity : AppCompatActivity() {

    /**
     * Created first in onCreate, and every view is built through it, so nothing that uses it may
     * run before onCreate.
     */
    internal lateinit var ui: PushWizardUi
    /**
     * Builds the tiles, chart, legend and bar lists that loadHistory puts into statsBox.
     */
    private lateinit var stats: PushStatsCard

    /**
     * When a reload fails, the previous list is kept and the selection is resolved against it.
     */
    var apps: List<PushApp> = emptyList()
    /**
     * Matched by packageName against each reloaded list rather than by object identity, because
     * refresh replaces the PushApp objects.
     */
    var selectedApp: PushApp? = null
    var automations: List<Automation> = emptyList()
    /**
     * Replaced by loadHistory just before renderHistory draws it; each history row captures its
     * own PushSend for the edit, cancel and delete actions.
     */
    var sends: List<PushSend> = emptyList()
    /**
     * Replaced only after the day statistics of every campaign have loaded, so a failure partway
     * through leaves the previous campaigns in place.
     */
    var campaigns: List<InAppCampaign> = emptyList()
    /** The in-app preset the in-app form is filling in. */
    var inAppPreset: PresetCatalog.Preset = PresetCatalog.presets.first()
        /**
         * Changed only through pickPreset, which also refills the in-app title and body fields
         * from the preset.
         */
        private set
    /** The scheduled send the composer is editing, or null when it composes a new one. */
    var editingSend: PushSend? = null
        /**
         * Set by editSend and cleared by stopEditing; while set, composedSpec reuses its id and
         * send updates that send instead of scheduling a new one.
         */
        private set

    private lateinit var appsList: LinearLayout
    private lateinit var appPanel: LinearLayout
    private lateinit var keyStatus: TextView
    /**
     * Disabled as the key picker opens; the pickKey callback enables it again when nothing was
     * picked or no app is selected, and otherwise hands the pick to applyKeyPick.
     */
    lateinit var keyButton: View
    private lateinit var etPackage: android.widget.EditText
    private lateinit var etAppName: android.widget.EditText
    lateinit var etTitle: android.widget.EditText
    lateinit var etBody: android.widget.EditText
    lateinit var etImage: android.widget.EditText
    /**
     * Numeric input; syncKeyStatus overwrites it with the app's stored cap each time the apps are
     * rendered, so a typed but unsaved value is lost on any refresh.
     */
    lateinit var etCap: android.widget.EditText
    lateinit var etLink: android.widget.EditText
    /**
     * Minutes from now; empty, zero or non-numeric input means no delay, see send.
     */
    lateinit var etDelayMinutes: android.widget.EditText
    lateinit var sendButton: TextView
    lateinit var design: PushDesignEditor
    lateinit var audience: PushAudienceEditor
    private lateinit var reachText: TextView
    private lateinit var statsBox: LinearLayout
    private lateinit var historyList: LinearLayout
    private lateinit var automationsList: LinearLayout
    private lateinit var designsList: LinearLayout
    lateinit var etPresetSearch: android.widget.EditText
    lateinit var layoutSpinner: Spinner
    private lateinit var presetsList: LinearLayout
    private lateinit var presetNote: TextView
    lateinit var etInAppTitle: android.widget.EditText
    lateinit var etInAppBody: android.widget.EditText
    private lateinit var campaignsList: LinearLayout

    /**
     * A cancelled picker yields a null uri and nothing happens; the package field has already been
     * checked as non-blank before launch.
     */
    private val pickFirebaseFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) registerApp(uri)
    }
    /** The google-services.json rows of the selected app (stored for its next build). */
    private lateinit var servicesBox: LinearLayout
    /**
     * Controls of the services form built for the package stored in servicesBox.tag; null until
     * syncKeyStatus first runs with an app selected.
     */
    private var services: PushServicesForm.Controls? = null
    /**
     * Passes the uri, null when cancelled, to the current form; while no form has been built, the
     * result is dropped.
     */
    private val pickServices = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        services?.onPicked(uri)
    }
    /**
     * Uploads the picked image on the IO dispatcher and writes the string uploadImage returns into
     * the image field; on failure the field keeps its previous text.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch {
            try {
                etImage.setText(withContext(Dispatchers.IO) { AppMintPushClient.uploadImage(this@PushNotificationsActivity, uri) })
            } catch (e: Exception) {
                toast(e.message ?: getString(R.string.push_load_failed), true)
            }
        }
    }
    /**
     * The selection is read when the picker returns, so the key is applied to whichever app is
     * selected at that moment.
     */
    private val pickKey = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val app = selectedApp
        if (uri == null || app == null) keyButton.isEnabled = true
        else lifecycleScope.launch { applyKeyPick(app, uri) }
    }

    /**
     * Views are created in card order and assigned to the lateinit fields inside the apply blocks;
     * the calls at the end need all of them, so they come after every card is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = PushWizardUi(this)
        stats = PushStatsCard(this, ui)
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(24))
        }
        // The root holds the top bar and, below it, the scroll view that wraps the page of cards.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(Components.topBar(this@PushNotificationsActivity, getString(R.string.push_center_title)) { finish() })
            // Height 0 with weight 1 makes the scroll view take all the height left under the top
            // bar and scroll within it.
            addView(ScrollView(this@PushNotificationsActivity).apply { addView(page) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }

        // Registered apps and the registration of a new one.
        page.addView(ui.card().apply {
            addView(ui.sectionHeader(getString(R.string.push_apps_title)))
            appsList = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            addView(appsList)
            addView(ui.label(getString(R.string.push_register_title)))
            etPackage = ui.field(getString(R.string.push_register_package_hint))
            etAppName = ui.field(getString(R.string.push_register_name_hint))
            addView(etPackage); addView(etAppName)
            addView(ui.textAction(getString(R.string.push_register_pick)) {
                // A package name is required before the picker opens; a blank app name is allowed
                // and falls back to the package in registerApp.
                if (etPackage.text.isBlank()) toast(getString(R.string.push_register_need_package), true)
                else pickFirebaseFile.launch(arrayOf("application/json", "*/*"))
            })
        })

        // Starts hidden; renderApps shows it only once an app is selected.
        appPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        page.addView(appPanel)

        // The selected app: key, removal and reach.
        appPanel.addView(ui.card().apply {
            keyStatus = ui.note("")
            reachText = ui.note("")
            addView(reachText)
            addView(keyStatus)
            keyButton = ui.textAction(getString(R.string.push_key_upload)) {
                // Disabled at once so a second tap cannot open the picker twice before the result
                // arrives.
                keyButton.isEnabled = false
                pickKey.launch(arrayOf("application/json", "*/*"))
            }
            addView(keyButton)
            addView(ui.label(getString(R.string.push_cap_label)))
            etCap = ui.field(getString(R.string.push_cap_label)).apply { inputType = android.text.InputType.TYPE_CLASS_NUMBER }
            addView(etCap)
            addView(ui.textAction(getString(R.string.push_cap_save)) { saveCap() })
            servicesBox = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            addView(servicesBox)
            addView(ui.textAction(getString(R.string.push_remove_app)) {
                // The app is captured at tap time, so confirming removes that app even if the
                // selection changes while the dialog is open.
                val app = selectedApp ?: return@textAction
                AlertDialog.Builder(this@PushNotificationsActivity, ThemeRes.dialogTheme)
                    .setMessage(getString(R.string.push_remove_confirm, app.appName))
                    .setPositiveButton(R.string.push_remove_app) { _, _ -> lifecycleScope.launch { removeAppAction(this@PushNotificationsActivity, app) } }
                    .setNegativeButton(android.R.string.cancel, null).show()
            })
        })

        // Composer.
        appPanel.addView(ui.card().apply {
            addView(ui.sectionHeader(getString(R.string.push_compose_title)))
            etTitle = ui.field(getString(R.string.push_compose_title_hint))
            etBody = ui.field(getString(R.string.push_compose_body_hint))
            etImage = ui.field(getString(R.string.push_compose_image_hint))
            etLink = ui.field(getString(R.string.push_compose_link_hint))
            etDelayMinutes = ui.field(getString(R.string.push_compose_delay_hint)).apply {
                inputType = android.text.InputType.TYPE_CLASS_NUMBER
            }
            // Opens the picker for images only; the upload result fills etImage.
            val pickImageAction = ui.textAction(getString(R.string.push_compose_image_pick)) { pickImage.launch(arrayOf("image/*")) }
            listOf(etTitle, etBody, etImage, pickImageAction, etLink, etDelayMinutes).forEach { addView(it) }
            // The design and audience editors are built once and reused for every app and for
            // every edited send.
            design = PushDesignEditor(context, ui)
            addView(design.view)
            audience = PushAudienceEditor(context, ui)
            addView(audience.view)
            addView(ui.textAction(getString(R.string.push_audience_count)) { countAudience() })
            sendButton = ui.primaryButton(getString(R.string.push_compose_send)).apply { setOnClickListener { send() } }
            addView(sendButton)
            addView(ui.textAction(getString(R.string.push_design_save)) { saveDesign() })
            designsList = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            addView(designsList)
        })

        // Statistics.
        appPanel.addView(ui.card().apply {
            addView(ui.sectionHeader(getString(R.string.push_stats_title)))
            statsBox = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            addView(statsBox)
        })

        // History.
        appPanel.addView(ui.card().apply {
            addView(ui.sectionHeader(getString(R.string.push_history_title)))
            historyList = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            addView(historyList)
            // Runs clearAllSendsAction for the selected app's history without a confirmation step.
            addView(ui.textAction(getString(R.string.push_clear_all)) {
                lifecycleScope.launch { clearAllSendsAction(this@PushNotificationsActivity) }
            })
        })

        // Automations.
        appPanel.addView(ui.card().apply {
            addView(ui.sectionHeader(getString(R.string.push_auto_title)))
            automationsList = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            addView(automationsList)
            addView(ui.textAction(getString(R.string.push_auto_new)) { editAutomation(null) })
        })

        // In-app messages: a preset, its texts, a preview over this screen, the app's campaigns.
        appPanel.addView(ui.card().apply {
            addView(ui.sectionHeader(getString(R.string.push_inapp_title)))
            // Each keystroke rebuilds the preset list with the current search text and layout
            // filter.
            etPresetSearch = ui.field(getString(R.string.push_inapp_search_hint)).apply { doAfterTextChanged { renderPresets() } }
            layoutSpinner = Spinner(context).apply {
                adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, PresetCatalog.layoutOptions.map { it.second })
                // Picking a layout option rebuilds the preset list with that filter.
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = renderPresets()
                    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                }
            }
            presetsList = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            presetNote = ui.note("")
            etInAppTitle = ui.field(getString(R.string.push_compose_title_hint))
            etInAppBody = ui.field(getString(R.string.push_compose_body_hint))
            listOf(etPresetSearch, layoutSpinner, presetsList, presetNote, etInAppTitle, etInAppBody).forEach { addView(it) }
            addView(ui.textAction(getString(R.string.push_inapp_preview)) { previewInApp() })
            addView(ui.primaryButton(getString(R.string.push_inapp_save)).apply { setOnClickListener { saveInApp() } })
            campaignsList = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            addView(campaignsList)
        })

        // pickPreset fills the in-app fields from the first preset and the two render calls fill
        // their lists without the network; refresh then loads the apps asynchronously, so appPanel
        // stays hidden until that returns.
        setContentView(root)
        pickPreset(inAppPreset)
        renderPresets()
        renderDesigns()
        refresh()
    }

    /**
     * long selects Toast.LENGTH_LONG; the error paths and required-title warnings use it.
     */
    fun toast(msg: String, long: Boolean = false) =
        DsToast.show(this, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)

    /** Reloads the apps and, for the selected one, its history and automations. */
    fun refresh() {
        // The app list is loaded first; history, automations and in-app campaigns are then started
        // as separate coroutines that finish in any order.
        lifecycleScope.launch {
            try {
                // On failure apps keeps its earlier value and the code below still runs, so the
                // screen redraws from the last good list.
                apps = AppMintPushClient.listApps(this@PushNotificationsActivity)
            } catch (e: Exception) {
                toast(e.message ?: getString(R.string.push_load_failed), true)
            }
            // Keeps the previous selection when its package is still listed, otherwise falls back
            // to the only app when exactly one exists, else null. With [a, b] and a selected, a
            // stays; if a is gone and only b is listed, b becomes selected; if b and c remain,
            // nothing is selected.
            selectedApp = selectedApp?.let { sel -> apps.firstOrNull { it.packageName == sel.packageName } }
                ?: apps.singleOrNull()
            renderApps()
            if (selectedApp != null) {
                loadHistory()
                loadAutomations()
                loadInApp()
            }
        }
    }

    /**
     * Rebuilds the app rows, highlights the selected one in ui.cInk, toggles appPanel and then
     * refreshes the key section.
     */
    private fun renderApps() {
        appsList.removeAllViews()
        if (apps.isEmpty()) appsList.addView(ui.note(getString(R.string.push_apps_empty)))
        apps.forEach { app ->
            appsList.addView(ui.textAction("${app.appName} · ${app.packageName}") { select(app) }.apply {
                if (app.packageName == selectedApp?.packageName) setTextColor(ui.cInk)
            })
        }
        appPanel.visibility = if (selectedApp != null) View.VISIBLE else View.GONE
        syncKeyStatus()
    }

    /**
     * A pending edit belongs to the previous app's send, so it is dropped and the composer cleared
     * before switching apps.
     */
    private fun select(app: PushApp) {
        if (editingSend != null) stopEditing(true)
        selectedApp = app
        renderApps()
        loadHistory()
        loadAutomations()
        loadInApp()
    }

    /** Shows whether the selected app's Firebase key is stored. */
    fun syncKeyStatus() {
        val app = selectedApp ?: return
        // The tag records which package the services form was built for, so the form is rebuilt
        // only when the selection changes and keeps its state across refreshes of the same app.
        if (servicesBox.tag != app.packageName) {
            servicesBox.removeAllViews()
            servicesBox.tag = app.packageName
            services = PushServicesForm.addTo(this, servicesBox, app.packageName, false) {
                pickServices.launch(arrayOf("application/json", "*/*"))
            }
        }
        // Shows the phone count and the number with notifications off from the app's device reach.
        reachText.text = getString(R.string.push_reach, app.devices.phones, app.devices.notificationsOff)
        keyStatus.text = getString(if (app.hasCredentials) R.string.push_key_ok else R.string.push_key_missing)
        keyStatus.setTextColor(if (app.hasCredentials) ui.cSuccess else ui.cWarning)
        // Puts the stored cap back into the field, replacing whatever was typed.
        etCap.setText(app.capPerDay.toString())
    }

    /** Stores the typed daily cap of the selected app and reloads the apps with the stored one. */
    private fun saveCap() {
        val app = selectedApp ?: return
        lifecycleScope.launch {
            try {
                // Blank or non-numeric input is sent as 0; the toast shows the value setDailyCap
                // returns rather than the typed one.
                val cap = AppMintPushClient.setDailyCap(this@PushNotificationsActivity, app.packageName, etCap.text.toString().toIntOrNull() ?: 0)
                toast(getString(R.string.push_cap_saved, cap))
                refresh()
            } catch (e: Exception) {
                toast(e.message ?: getString(R.string.push_save_failed), true)
            }
        }
    }

    private fun registerApp(uri: Uri) {
        val pkg = etPackage.text.toString().trim()
        // A blank name falls back to the package, so the confirmation toast and the registration
        // always carry a name.
        val name = etAppName.text.toString().trim().ifEmpty { pkg }
        lifecycleScope.launch {
            try {
                val json = AppMintPushClient.readFirebaseFile(this@PushNotificationsActivity, uri)
                AppMintPushClient.registerApp(this@PushNotificationsActivity, pkg, name, json)
                toast(getString(R.string.push_registered, name))
                // A placeholder PushApp with only the package and name, so that refresh's
                // packageName match selects the new app once it is listed; its other fields are
                // replaced by the reloaded entry.
                selectedApp = PushApp(pkg, name, "", false, AppMintPushClient.Reach(0, 0, 0), 0)
                // The registration fields are cleared only after success, so a failed attempt can
                // be retried without retyping.
                etPackage.setText(""); etAppName.setText("")
                refresh()
            } catch (e: Exception) {
                toast(e.message ?: getString(R.string.push_load_failed), true)
            }
        }
    }

    // ── Composer ─────────────────────────────────────────────────────────

    private fun composedSpec() = PushSpec(
        id = editingSend?.id ?: "draft",
        title = etTitle.text.toString().trim(),
        body = etBody.text.toString().trim(),
        imageUrl = etImage.text.toString().trim(),
        link = etLink.text.toString().trim(),
    )

    private fun send() {
        val app = selectedApp ?: return
        val spec = composedSpec()
        // A title is required for both new and updated sends; the error is shown on the field and
        // as a toast.
        if (spec.title.isEmpty()) {
            etTitle.error = getString(R.string.push_title_required)
            toast(getString(R.string.push_title_required), true)
            return
        }
        val delay = etDelayMinutes.text.toString().toLongOrNull() ?: 0L
        // The delay becomes an absolute epoch time: 15 minutes gives now + 15 × 60 000 ms = now +
        // 900 000 ms. Zero, empty or non-numeric input gives at = 0, meaning no schedule time.
        val at = if (delay > 0) System.currentTimeMillis() + delay * 60_000L else 0L
        // Captured before the coroutine starts, so the update targets the send being edited when
        // the button was tapped.
        val editing = editingSend
        // Blocks repeated taps while the request runs; the finally block enables the button again
        // on success and on failure.
        sendButton.isEnabled = false
        lifecycleScope.launch {
            try {
                if (editing != null) {
                    // An update passes null instead of 0 when no delay is typed, whereas a new
                    // send passes 0.
                    AppMintPushClient.updateSend(this@PushNotificationsActivity, editing.id, spec.title, spec.body,
                        spec.imageUrl, spec.link, at.takeIf { it > 0 }, "both", design.design(spec), audience.value().payload)
                    toast(getString(R.string.push_updated))
                } else {
                    val s = AppMintPushClient.scheduleSend(this@PushNotificationsActivity, app.packageName, spec.title,
                        spec.body, spec.imageUrl, spec.link, at, "both", design.design(spec), audience.value().payload,
                        "", "", null)
                    // The status of the returned send decides between the scheduled and the sent
                    // toast.
                    toast(getString(if (s.status == "scheduled") R.string.push_scheduled else R.string.push_sent))
                }
                // The composer, delay included, is cleared only after success; on failure the
                // typed message stays for another try.
                stopEditing(true)
                loadHistory()
            } catch (e: Exception) {
                toast(e.message ?: getString(R.string.push_send_failed), true)
            } finally {
                sendButton.isEnabled = true
            }
        }
    }

    /**
     * Counts the devices matched by the audience currently set in the composer, before anything is
     * sent.
     */
    private fun countAudience() {
        val app = selectedApp ?: return
        lifecycleScope.launch {
            try {
                val c = AppMintPushClient.fetchAudienceCount(this@PushNotificationsActivity, app.packageName, audience.value().payload)
                toast(getString(R.string.push_audience_result, c.phones, c.audienceText))
            } catch (e: Exception) {
                toast(e.message ?: getString(R.string.push_load_failed), true)
            }
        }
    }

    /**
     * Loads a scheduled send into the composer; the delay field is not filled, so an update made
     * without typing a delay again passes no time.
     */
    private fun editSend(s: PushSend) {
        editingSend = s
        etTitle.setText(s.title); etBody.setText(s.body); etImage.setText(s.imageUrl); etLink.setText(s.link)
        // The send is converted to a PushSpec so the design editor can show its style and accent.
        design.load(AppMintPushClient.toPushPayload(s))
        audience.load(s.audience)
        sendButton.text = getString(R.string.push_compose_update)
    }

    /** Leaves edit mode; [clear] also empties the composer. */
    fun stopEditing(clear: Boolean) {
        // Restores the send label and makes composedSpec use the "draft" id again.
        editingSend = null
        sendButton.text = getString(R.string.push_compose_send)
        // Only the text fields are cleared; the design and audience editors keep their values.
        if (clear) listOf(etTitle, etBody, etImage, etLink, etDelayMinutes).forEach { it.setText("") }
    }

    private fun saveDesign() {
        // The composer texts combined with the current style and accent; the title serves as the
        // saved design's name, so it is required.
        val spec = design.applyTo(composedSpec())
        if (spec.title.isEmpty()) { toast(getString(R.string.push_title_required), true); return }
        PushSavedDesigns.save(this, spec.title, spec)
        toast(getString(R.string.push_design_saved))
        renderDesigns()
    }

    private fun renderDesigns() {
        designsList.removeAllViews()
        // Tapping an entry copies its texts and design into the composer but not the audience or
        // delay, and leaves editingSend unchanged.
        PushSavedDesigns.list(this).forEach { saved ->
            designsList.addView(ui.textAction(getString(R.string.push_design_use, saved.name)) {
                etTitle.setText(saved.spec.title); etBody.setText(saved.spec.body)
                etImage.setText(saved.spec.imageUrl); etLink.setText(saved.spec.link)
                design.load(saved.spec)
            })
        }
    }

    // ── History and statistics ─────────────────────────────────────────────

    fun loadHistory() {
        // Loads the selected app's sends and then its statistics report within one coroutine.
        val app = selectedApp ?: return
        lifecycleScope.launch {
            try {
                sends = AppMintPushClient.listSends(this@PushNotificationsActivity, app.packageName)
                // History is drawn before the stats request, so a stats failure still leaves the
                // new history visible; statsBox is cleared only once a report has arrived.
                renderHistory()
                val report = AppMintPushClient.fetchStatsReport(this@PushNotificationsActivity, app.packageName, 30)
                statsBox.removeAllViews()
                statsBox.addView(stats.tiles(report.totals))
                statsBox.addView(stats.chart(report))
                statsBox.addView(stats.legend())
                statsBox.addView(stats.bars(getString(R.string.push_stats_countries), report.countries) { stats.country(it) })
                statsBox.addView(stats.bars(getString(R.string.push_stats_android), report.android) { stats.android(it) })
                statsBox.addView(stats.bars(getString(R.string.push_stats_buttons), report.buttons) { stats.button(it) })
            } catch (e: Exception) {
                toast(e.message ?: getString(R.string.push_load_failed), true)
            }
        }
    }

    private fun renderHistory() {
        historyList.removeAllViews()
        if (sends.isEmpty()) historyList.addView(ui.note(getString(R.string.push_history_empty)))
        sends.forEach { s ->
            historyList.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                tag = s.id
                addView(ui.label(s.title))
                // "sent" shows received and opened counts, 0 when stats are missing; "scheduled"
                // shows scheduledAt in the device's locale and time zone; any other status is
                // shown as its raw string.
                val line = when (s.status) {
                    "sent" -> getString(R.string.push_history_sent, s.stats?.received ?: 0, s.stats?.opened ?: 0)
                    "scheduled" -> getString(R.string.push_history_scheduled,
                        java.text.DateFormat.getDateTimeInstance().format(java.util.Date(s.scheduledAt)))
                    else -> getString(R.string.push_history_status, s.status)
                }
                addView(ui.note(line))
                val actions = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
                // Only scheduled sends can be edited or cancelled; every send can be deleted.
                if (s.status == "scheduled") {
                    actions.addView(ui.textAction(getString(R.string.push_edit)) { editSend(s) })
                    actions.addView(ui.textAction(getString(R.string.push_cancel)) {
                        lifecycleScope.launch { cancelSendAction(this@PushNotificationsActivity, s) }
                    })
                }
                actions.addView(ui.textAction(getString(R.string.push_delete)) {
                    lifecycleScope.launch { deleteSendAction(this@PushNotificationsActivity, s) }
                })
                addView(actions)
            })
        }
    }

    // ── Automations ────────────────────────────────────────────────────────

    fun loadAutomations() {
        // Returns early without a selection; the list stays as last loaded.
        val app = selectedApp ?: return
        lifecycleScope.launch {
            try {
                automations = AppMintPushClient.listAutomations(this@PushNotificationsActivity, app.packageName)
                renderAutomations()
            } catch (e: Exception) {
                toast(e.message ?: getString(R.string.push_load_failed), true)
            }
        }
    }

    /**
     * Rebuilds the automation rows from the automations field, one label, one summary line and
     * edit and delete actions each.
     */
    fun renderAutomations() {
        automationsList.removeAllViews()
        if (automations.isEmpty()) automationsList.addView(ui.note(getString(R.string.push_auto_empty)))
        automations.forEach { a ->
            automationsList.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                tag = a.id
                addView(ui.label(a.name))
                // A kind missing from AUTOMATION_KINDS is shown as its raw string instead of a
                // label.
                addView(ui.note(getString(R.string.push_auto_line, AUTOMATION_KINDS[a.kind]?.let { getString(it) } ?: a.kind,
                    a.title, getString(if (a.enabled) R.string.push_auto_on else R.string.push_auto_off))))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(ui.textAction(getString(R.string.push_edit)) { editAutomation(a) })
                    addView(ui.textAction(getString(R.string.push_delete)) {
                        lifecycleScope.launch { removeAutomation(a) }
                    })
                })
            })
        }
    }

    /** The automation editor: name, trigger kind and delay, message and audience. */
    fun editAutomation(existing: Automation?) {
        // The app is captured when the editor opens, so the automation is saved for that app even
        // if the selection changes meanwhile.
        val app = selectedApp ?: return
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0) }
        val etName = ui.field(getString(R.string.push_auto_name_hint)).apply { setText(existing?.name.orEmpty()) }
        // Keys keep the insertion order of the linked map, so a spinner position is also an index
        // into kinds.
        val kinds = AUTOMATION_KINDS.keys.toList()
        val kindSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, kinds.map { getString(AUTOMATION_KINDS.getValue(it)) })
            // A new automation or an unknown kind gives indexOf -1, which is coerced to 0, the
            // first kind.
            setSelection(kinds.indexOf(existing?.kind).coerceAtLeast(0))
        }
        val etDays = ui.field(getString(R.string.push_auto_days_hint)).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            // Reads days from the trigger object; a missing trigger or key leaves the field empty.
            setText(existing?.trigger?.get("days")?.asInt?.toString() ?: "")
        }
        val etMsgTitle = ui.field(getString(R.string.push_compose_title_hint)).apply { setText(existing?.title.orEmpty()) }
        val etMsgBody = ui.field(getString(R.string.push_compose_body_hint)).apply { setText(existing?.body.orEmpty()) }
        val aud = PushAudienceEditor(this, ui, existing?.audience)
        // New automations start enabled; existing ones show their stored state.
        val swOn = SwitchCompat(this).apply { text = getString(R.string.push_auto_enabled); isChecked = existing?.enabled ?: true }
        listOf(etName, kindSpinner, etDays, etMsgTitle, etMsgBody, aud.view, swOn).forEach { box.addView(it) }
        // The positive button gets no listener here; its own listener is set after show(),
        // replacing the default one that would dismiss the dialog, so an incomplete form keeps the
        // dialog open.
        val dialog = AlertDialog.Builder(this, ThemeRes.dialogTheme)
            .setTitle(if (existing == null) R.string.push_auto_new else R.string.push_auto_edit)
            .setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton(R.string.push_auto_save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        val save: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        save.setOnClickListener {
            if (etName.text.isBlank() || etMsgTitle.text.isBlank()) {
                toast(getString(R.string.push_auto_incomplete), true)
                return@setOnClickListener
            }
            // coerceAtLeast(0) turns a missing selection (-1) into the first kind.
            val kind = kinds[kindSpinner.selectedItemPosition.coerceAtLeast(0)]
            // An empty or non-numeric days field is stored as 0.
            val trigger = JsonObject().apply { addProperty("days", etDays.text.toString().toIntOrNull() ?: 0) }
            val message = JsonObject().apply {
                addProperty("title", etMsgTitle.text.toString().trim())
                addProperty("body", etMsgBody.text.toString().trim())
                addProperty("surface", "both")
            }
            // Disabled against repeated taps; saveAutomationAction receives the button and the
            // dialog along with the form values.
            save.isEnabled = false
            lifecycleScope.launch {
                saveAutomationAction(this@PushNotificationsActivity, app, existing, etName, kind, trigger, message, aud, swOn, dialog, save)
            }
        }
    }

    // ── In-app messages ────────────────────────────────────────────────────

    private fun renderPresets() {
        presetsList.removeAllViews()
        // Each layout option is a pair whose first part filters the search and whose second part
        // is the spinner label; a missing selection falls back to the first option.
        val layout = PresetCatalog.layoutOptions[layoutSpinner.selectedItemPosition.coerceAtLeast(0)].first
        PresetCatalog.search(etPresetSearch.text.toString(), layout).forEach { p ->
            presetsList.addView(ui.textAction("${p.emoji} ${p.name} · ${p.purpose}".trim()) { pickPreset(p) })
        }
    }

    private fun pickPreset(p: PresetCatalog.Preset) {
        // Overwrites the in-app title and body fields, so texts typed for the previous preset are
        // lost.
        inAppPreset = p
        etInAppTitle.setText(p.title); etInAppBody.setText(p.body)
        // Joins only the non-empty parts, so a preset with an empty setup shows just its name.
        presetNote.text = listOf(p.name, p.setup).filter { it.isNotEmpty() }.joinToString(" — ")
    }

    /** The picked preset with the typed texts in place of its own. */
    private fun inAppSpec() = inAppPreset.toInAppSpec(System.currentTimeMillis())
        .copy(title = etInAppTitle.text.toString().trim(), body = etInAppBody.text.toString().trim())

    /** Shows the message over this screen, its placeholders filled with sample values. */
    private fun previewInApp() {
        // Placeholders are filled with sample values; when render returns null, the preview is
        // skipped without a message.
        val spec = PresetCatalog.render(inAppSpec(), PresetCatalog.sampleVars) ?: return
        // The preview is given empty Images and callbacks that do nothing, so tapping or closing
        // it has no effect.
        InAppBuilder.show(this, spec, PushNotificationRenderer.Images(null, null), { _, _ -> }, {})
    }

    private fun saveInApp() {
        val app = selectedApp ?: return
        val spec = inAppSpec()
        // The title typed in the in-app form replaces the preset's, so an empty field blocks
        // saving.
        if (spec.title.isEmpty()) { toast(getString(R.string.push_title_required), true); return }
        val p = inAppPreset
        // Read once so the same instant is passed both directly and to windowEndMs.
        val now = System.currentTimeMillis()
        lifecycleScope.launch {
            try {
                // A null design from pushPayloadToJson is replaced by an empty JsonObject; the
                // preset's trigger and frequency are serialised to JSON objects with Gson.
                AppMintPushClient.saveInAppMessage(this@PushNotificationsActivity, app.packageName, null, p.name,
                    spec.title, spec.body, "", "", AppMintPushClient.pushPayloadToJson(spec) ?: JsonObject(),
                    Gson().toJsonTree(p.trigger).asJsonObject, null, Gson().toJsonTree(p.frequency).asJsonObject,
                    now, p.windowEndMs(now), 0, true, p.id)
                toast(getString(R.string.push_inapp_saved))
                loadInApp()
            } catch (e: Exception) {
                toast(e.message ?: getString(R.string.push_save_failed), true)
            }
        }
    }

    /** Reloads the selected app's in-app campaigns and their last 30 days. */
    fun loadInApp() {
        // Returns early without a selection.
        val app = selectedApp ?: return
        lifecycleScope.launch {
            try {
                val list = AppMintPushClient.listInAppCampaigns(this@PushNotificationsActivity, app.packageName)
                // Day statistics are fetched one campaign after another, so N campaigns cost N + 1
                // requests, and any failure aborts the reload and leaves campaigns unchanged.
                val days = list.associate { it.id to AppMintPushClient.fetchInAppDays(this@PushNotificationsActivity, it.id, 30) }
                campaigns = list
                renderInApp(days)
            } catch (e: Exception) {
                toast(e.message ?: getString(R.string.push_load_failed), true)
            }
        }
    }

    /**
     * Rebuilds the campaign rows from campaigns, using the day map fetched with them.
     */
    private fun renderInApp(days: Map<String, List<InAppDay>>) {
        campaignsList.removeAllViews()
        if (campaigns.isEmpty()) campaignsList.addView(ui.note(getString(R.string.push_inapp_empty)))
        campaigns.forEach { c ->
            campaignsList.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                tag = c.id
                addView(ui.label(c.name))
                addView(ui.note(c.title))
                // A campaign with no entry in the map gets an empty series and shows the no-days
                // note.
                val series = days[c.id].orEmpty()
                if (series.isEmpty()) addView(ui.note(getString(R.string.push_inapp_no_days)))
                series.forEach { d -> addView(ui.note(getString(R.string.push_inapp_day, d.day, d.shown, d.clicked, d.dismissed))) }
                addView(SwitchCompat(context).apply {
                    text = getString(R.string.push_inapp_enabled); isChecked = c.enabled
                    setOnCheckedChangeListener { _, on ->
                        lifecycleScope.launch {
                            try {
                                AppMintPushClient.toggleInApp(this@PushNotificationsActivity, c.id, on)
                            } catch (e: Exception) {
                                toast(e.message ?: getString(R.string.push_save_failed), true)
                            }
                            loadInApp()
                        }
                    }
                })
                addView(ui.textAction(getString(R.string.push_delete)) {
                    lifecycleScope.launch {
                        try {
                            // The delete runs on the IO dispatcher; the list is reloaded only
                            // after it succeeds.
                            withContext(Dispatchers.IO) { AppMintPushClient.deleteInApp(this@PushNotificationsActivity, c.id) }
                            toast(getString(R.string.push_inapp_deleted))
                            loadInApp()
                        } catch (e: Exception) {
                            toast(e.message ?: getString(R.string.push_load_failed), true)
                        }
                    }
                })
            })
        }
    }

    /**
     * Maps each automation kind string to its label resource; the map's order fixes the spinner
     * order in editAutomation, with welcome first as the default.
     */
    companion object {
        /** Automation trigger kinds and their labels. */
        val AUTOMATION_KINDS = linkedMapOf(
            "welcome" to R.string.push_auto_kind_welcome,
            "inactive" to R.string.push_auto_kind_inactive,
            "update" to R.string.push_auto_kind_update,
        )
    }
}
