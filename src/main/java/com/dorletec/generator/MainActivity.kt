package com.dorletec.generator

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.core.ContentSizeReader
import com.dorletec.generator.data.AppProjectIndex
import com.dorletec.generator.data.BuilderSettings
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.data.ProjectRepair
import com.dorletec.generator.data.UpdateVersion
import com.dorletec.generator.ui.DisplaySettingsForm
import com.dorletec.generator.ui.IconSettingsForm
import com.dorletec.generator.ui.wizard.StepPreview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The APK builder: a wizard that turns a website URL, a ZIP project or a single HTML file into an
 * app. Steps: basic (source, name, package, version), display (splash preview), integrate (push
 * sound, remote update), access (code injection), finish (build, share, export, save).
 *
 * Its jobs live in the pieces beside this file (extension functions and small task classes that
 * call the members below).
 */
class MainActivity : AppCompatActivity() {

    /** The build progress dialog and its views. */
    class StatusViewHolder(val dialog: AlertDialog, val statusText: TextView, val progressBar: ProgressBar)

    /** The script and head tags that the access step injects into the pages of a direct build. */
    class PushTagConfig(private val enabled: Boolean, val scriptTags: List<String>, val headTags: List<String>) {
        fun isEnabled(): Boolean = enabled
    }

    /** A saved project opened for an update (`edit_project`): its record, repair notes, last shipped version code and signing fingerprints. */
    data class RestoredProject(val state: RecordState, val repair: ProjectRepair, val lastShipped: Int?, val fingerprint: String?, val customFingerprint: String?)

    lateinit var localStorageManager: LocalStorageManager
    lateinit var etAppName: EditText
    lateinit var etWebsiteUrl: EditText
    lateinit var etPackageName: EditText
    lateinit var etVersionName: EditText
    lateinit var etVersionCode: EditText
    lateinit var btnNext: Button
    lateinit var btnPrevious: Button
    lateinit var cbRemoteUpdate: CheckBox
    lateinit var tvRemoteUpdateStatus: TextView
    lateinit var splashPreviewContainer: FrameLayout
    lateinit var tvSplashPreview: TextView
    var htmlPrefixField: EditText? = null
    private lateinit var spinnerSource: Spinner
    private lateinit var btnPickFile: Button
    private lateinit var tvPickedFile: TextView
    private lateinit var tvNamePreview: TextView
    private lateinit var tvPushSound: TextView
    private lateinit var btnShareApk: Button

    /** Files, sounds and music found by the last ZIP scan. */
    val scanFiles: MutableList<String> = mutableListOf()
    val soundEntries: MutableList<String> = mutableListOf()
    val musicEntries: MutableList<String> = mutableListOf()

    private val steps = StepPreview.Step.values().filter { it != StepPreview.Step.ENV }
    private var stepIndex = 0
    private var sourceType = SOURCE_URL
    private var selectedUri: Uri? = null
    private var savedUri: Uri? = null
    private var ready = false
    private var busy = false
    private var storedAppName = ""
    private var shareUri: String? = null
    private var pendingResult: Any? = null
    private var pushSoundUri: Uri? = null
    private var lastConfig: ApkConfig? = null
    private var lastBuiltApk: File? = null

    private val pickZip = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { onPicked(it) } }
    private val pickHtml = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { onPicked(it) } }
    private val pickIcon = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { runCatching { iconControls.onPicked(this, it, etPackageName.text.toString().ifBlank { "app" }) }.onFailure { e -> showError(e.message ?: e.javaClass.simpleName) } }
    }
    private lateinit var iconControls: IconSettingsForm.Controls
    /** The form panels (ui/) this screen hosts. */
    val forms = BuilderForms(this)
    private lateinit var displayControls: DisplaySettingsForm.Controls
    private val pickSound = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { lifecycleScope.launch(Dispatchers.IO) { ImportSoundTask(it, this@MainActivity).run() } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        localStorageManager = LocalStorageManager(this)
        etAppName = findViewById(R.id.et_app_name)
        etWebsiteUrl = findViewById(R.id.et_website_url)
        etPackageName = findViewById(R.id.et_package_name)
        etVersionName = findViewById(R.id.et_version_name)
        etVersionCode = findViewById(R.id.et_version_code)
        btnNext = findViewById(R.id.btn_next)
        btnPrevious = findViewById(R.id.btn_previous)
        cbRemoteUpdate = findViewById(R.id.cb_remote_update)
        tvRemoteUpdateStatus = findViewById(R.id.tv_remote_update_status)
        splashPreviewContainer = findViewById(R.id.splash_preview_container)
        tvSplashPreview = findViewById(R.id.tv_splash_preview)
        htmlPrefixField = findViewById(R.id.et_html_prefix)
        spinnerSource = findViewById(R.id.spinner_source_type)
        btnPickFile = findViewById(R.id.btn_pick_file)
        tvPickedFile = findViewById(R.id.tv_picked_file)
        tvNamePreview = findViewById(R.id.tv_name_preview)
        tvPushSound = findViewById(R.id.tv_push_sound)
        btnShareApk = findViewById(R.id.btn_share_apk)

        spinnerSource.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item,
            listOf(getString(R.string.main_source_url), getString(R.string.main_source_zip), getString(R.string.main_source_html)),
        )
        spinnerSource.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) =
                selectSourceType(SOURCES[position])
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        btnPickFile.setOnClickListener {
            if (sourceType == SOURCE_HTML) HtmlLanePickerRef(this).invoke() else ZipLanePickerRef(this).invoke()
        }
        etAppName.addTextChangedListener(AppNameWatcher(etAppName, this, tvNamePreview))
        val injection = findViewById<Spinner>(R.id.spinner_injection_time)
        injection.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, INJECTION_TIMES.toList())
        injection.onItemSelectedListener = SourceTypeSelectionListener(findViewById(R.id.tv_injection_hint), INJECTION_TIMES)
        findViewById<Button>(R.id.btn_import_push_sound).setOnClickListener { pickSound.launch(arrayOf("audio/*")) }
        btnShareApk.setOnClickListener { shareBuiltApk() }
        cbRemoteUpdate.setOnClickListener { if (cbRemoteUpdate.isChecked) pickRemoteProject() }
        bindExports()
        findViewById<Button>(R.id.btn_save_config).setOnClickListener {
            collectConfig()?.let { SaveConfigCoroutine(this, it).run(); shortToastStep() }
        }
        btnPrevious.setOnClickListener { if (stepIndex > 0) showStep(stepIndex - 1) }
        btnNext.setOnClickListener { onNext() }

        iconControls = IconSettingsForm.addTo(this, findViewById(R.id.icon_settings_container), ApkConfig(), false) { pickIcon.launch(arrayOf("image/*")) }
        displayControls = DisplaySettingsForm.addTo(this, findViewById(R.id.display_settings_container), ApkConfig(), null)
        forms.attach()

        val adSlot = findViewById<FrameLayout>(R.id.native_ad_container)
        adSlot.addOnAttachStateChangeListener(NativeAdAttachListener(Ref.BooleanRef(), this, adSlot, Ref.ObjectRef()))

        prefillFromIntent()
        showStep(0)
        if (savedInstanceState == null && intent.extras == null) forms.quick.show() else savedInstanceState?.let { forms.restore(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        forms.save(outState)
    }

    // ---- Wizard -------------------------------------------------------------------------------

    private fun onNext() {
        if (busy) return
        if (steps[stepIndex] == StepPreview.Step.BASIC && collectConfig() == null) return
        if (forms.problem(steps[stepIndex]) != null) return
        if (stepIndex < steps.size - 1) showStep(stepIndex + 1) else startBuild()
    }

    private fun showStep(index: Int) {
        stepIndex = index
        val views = mapOf(
            StepPreview.Step.BASIC to R.id.step_basic,
            StepPreview.Step.DISPLAY to R.id.step_display,
            StepPreview.Step.INTEGRATE to R.id.step_integrate,
            StepPreview.Step.ACCESS to R.id.step_access,
            StepPreview.Step.FINISH to R.id.step_finish,
        )
        for ((step, id) in views) findViewById<View>(id).visibility = if (step == steps[index]) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_step_title).text = getString(R.string.main_step_title, index + 1, steps.size, stepLabel(steps[index]))
        btnPrevious.isEnabled = index > 0
        btnNext.text = getString(if (index == steps.size - 1) R.string.main_build else R.string.main_next)
        if (steps[index] == StepPreview.Step.FINISH) {
            findViewById<TextView>(R.id.tv_finish_summary).text = collectConfig()?.let { getString(R.string.main_finish_summary, it.appName, it.packageName) }
        }
    }

    private fun stepLabel(step: StepPreview.Step): String = getString(
        when (step) {
            StepPreview.Step.BASIC -> R.string.main_step_basic
            StepPreview.Step.DISPLAY -> R.string.main_step_display
            StepPreview.Step.INTEGRATE -> R.string.main_step_integrate
            StepPreview.Step.ACCESS -> R.string.main_step_access
            else -> R.string.main_step_finish
        },
    )

    /** Applies a source type: the URL field shows for a website, the file picker for a ZIP or HTML file. */
    fun selectSourceType(type: String) {
        if (type != sourceType) { selectedUri = null; tvPickedFile.text = "" }
        sourceType = type
        if (spinnerSource.selectedItemPosition != SOURCES.indexOf(type)) spinnerSource.setSelection(SOURCES.indexOf(type))
        etWebsiteUrl.visibility = if (type == SOURCE_URL) View.VISIBLE else View.GONE
        btnPickFile.visibility = if (type == SOURCE_URL) View.GONE else View.VISIBLE
        btnPickFile.text = getString(if (type == SOURCE_HTML) R.string.main_pick_html else R.string.main_pick_zip)
    }

    fun sourceType(): String = sourceType

    /** The template, AI and edit extras that other screens open this one with. */
    private fun prefillFromIntent() {
        val i = intent
        i.getStringExtra("template_zip_path")?.let { path ->
            selectSourceType(SOURCE_ZIP)
            setSelectedUri(Uri.fromFile(File(path)))
            i.getStringExtra("template_name")?.let { etAppName.setText(it) }
        }
        (i.getStringExtra("ai_html_zip_path") ?: i.getStringExtra("aistudio_zip_path") ?: i.getStringExtra("edit_source_path"))?.let { path ->
            selectSourceType(SOURCE_ZIP)
            setSelectedUri(Uri.fromFile(File(path)))
        }
        AppProjectIndex.RecordRef.parse(i.getStringExtra("edit_project"))?.let { ref ->
            lifecycleScope.launch { recoverProjectRecord(ref, i.getStringExtra("edit_apk_path"))?.let { applyRestoredProject(it) } }
        }
        i.getStringExtra("ai_app_name")?.let { etAppName.setText(it) }
        i.getStringExtra("ai_package_name")?.let { etPackageName.setText(it) }
        i.getStringExtra("autopilot_build")?.let { url ->
            if (url.startsWith("http")) { selectSourceType(SOURCE_URL); etWebsiteUrl.setText(url) }
            // An autopilot page (not a web address) is packed as a ZIP project and picked as the source.
            else lifecycleScope.launch {
                val zip = withContext(Dispatchers.IO) { autopilotZipExport(this@MainActivity, url) }
                selectSourceType(SOURCE_ZIP); setSelectedUri(Uri.fromFile(zip))
            }
        }
    }

    /** Fills the form from a saved project: its source, name, package, the next version and the remote-update choice. */
    /** The saved project the form was opened with: the base of the config the form makes. */
    private var restoredConfig: ApkConfig? = null

    private fun applyRestoredProject(restored: RestoredProject) {
        val c = restored.state.config
        if (restored.state.ref.kind == "web") { selectSourceType(SOURCE_URL); etWebsiteUrl.setText(c.websiteUrl) }
        c.selectedZipUri?.takeIf { restored.state.ref.kind != "web" }?.let { selectSourceType(if (restored.state.ref.kind == "html") SOURCE_HTML else SOURCE_ZIP); setSelectedUri(Uri.parse(it)) }
        etAppName.setText(c.appName)
        etPackageName.setText(c.packageName)
        val next = UpdateVersion.suggestVersion(c.appVersion, c.versionCode, restored.lastShipped)
        etVersionName.setText(next.versionName)
        etVersionCode.setText(next.versionCode.toString())
        cbRemoteUpdate.isChecked = c.remoteUpdateEnabled
        pushSoundUri = c.customPushSoundUri?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
        iconControls = IconSettingsForm.addTo(this, findViewById<LinearLayout>(R.id.icon_settings_container).apply { removeAllViews() }, c, false) { pickIcon.launch(arrayOf("image/*")) }
        displayControls = DisplaySettingsForm.addTo(this, findViewById<LinearLayout>(R.id.display_settings_container).apply { removeAllViews() }, c, com.google.gson.Gson().toJson(c))
        forms.prefill(c)
        restoredConfig = c
        lastConfig = c
    }

    /**
     * The form as an [ApkConfig], or null after showing the first problem on its field: the app
     * name, the URL of a website or the picked file of a ZIP/HTML app, the package name, the version.
     */
    fun collectConfig(): ApkConfig? {
        val name = etAppName.text.toString().trim()
        ValidationRules.validateAppName(name)?.let { etAppName.error = it.message(this); return null }
        val url = etWebsiteUrl.text.toString().trim()
        if (sourceType == SOURCE_URL && !isWebUrl(url)) { etWebsiteUrl.error = getString(R.string.main_url_invalid); return null }
        if (sourceType != SOURCE_URL && selectedUri == null) { tvPickedFile.error = getString(R.string.main_file_missing); tvPickedFile.text = getString(R.string.main_file_missing); return null }
        val pkg = etPackageName.text.toString().trim().ifEmpty { defaultPackageName(name) }
        ValidationRules.validatePackageName(pkg)?.let { etPackageName.error = it.message(this); return null }
        val versionName = etVersionName.text.toString().trim()
        ValidationRules.validateVersionName(versionName)?.let { etVersionName.error = it.message(this); return null }
        ValidationRules.validateVersionCode(etVersionCode.text.toString())?.let { etVersionCode.error = it.message(this); return null }
        val config = forms.applyTo(displayControls.applyTo(iconControls.applyTo((restoredConfig ?: ApkConfig()).copy(
            appName = name,
            packageName = pkg,
            websiteUrl = if (sourceType == SOURCE_URL) url else "",
            appMode = if (sourceType == SOURCE_URL) "url" else "offline",
            selectedZipUri = if (sourceType == SOURCE_URL) null else selectedUri?.toString(),
            appVersion = versionName,
            versionCode = ValidationRules.parseVersionCode(etVersionCode.text.toString()) ?: 1,
            remoteUpdateEnabled = cbRemoteUpdate.isChecked,
            customPushSoundUri = pushSoundUri?.toString(),
        ))))
        lastConfig = config
        return config
    }

    /** The package the form suggests for [name]: com.appmint.<letters and digits of the name>. */
    fun defaultPackageName(name: String): String =
        "com.appmint." + name.lowercase(Locale.ROOT).filter { it in 'a'..'z' || it in '0'..'9' }.ifEmpty { "app" }
            .let { if (it[0].isDigit()) "a$it" else it }

    // ---- Members the pieces use ---------------------------------------------------------------

    fun storeAppName(name: String) { storedAppName = name }
    fun storedAppName(): String = storedAppName

    /** Shows the name's problem on its field, if any. */
    fun validateNameField(view: View, value: String) {
        val problem = ValidationRules.validateAppName(value)
        etAppName.error = problem?.message(this)
        view.visibility = if (problem == null) View.VISIBLE else View.GONE
    }

    /** The launcher label the name gives (cut to the launcher's width). */
    fun updateNamePreview(name: String) {
        tvNamePreview.text = StepPreview.basic(ApkConfig(appName = name)).launcherLabel
    }

    fun openHtmlLanePicker() = pickHtml.launch(arrayOf("text/html"))
    fun openZipLanePicker() = pickZip.launch(arrayOf("application/zip"))

    private fun onPicked(uri: Uri) { pickedUriStep(uri); scanPicked(uri) }

    /** The picked file; for an HTML file, the build ZIP made from it once the build has packed it. */
    fun selectedUri(): Uri? = if (sourceType == SOURCE_HTML) builtBundle?.let { Uri.fromFile(it) } ?: selectedUri else selectedUri

    fun setSelectedUri(uri: Uri?) {
        selectedUri = uri
        tvPickedFile.error = null
        tvPickedFile.text = uri?.let { displayName(it) } ?: ""
    }

    fun setSavedUri(uri: Uri?) { savedUri = uri }
    fun savedUri(): Uri? = savedUri
    fun setReady(value: Boolean) { ready = value; btnShareApk.isEnabled = value }
    fun isReady(): Boolean = ready

    /** Locks the wizard while a build runs. */
    fun setBusy(value: Boolean) {
        busy = value
        btnNext.isEnabled = !value
        btnPrevious.isEnabled = !value && stepIndex > 0
    }

    fun isBusy(): Boolean = busy

    /** "<file> · <size> MB". */
    fun summaryFor(file: File, sizeMb: Double): String =
        getString(R.string.main_saved_summary, file.name, String.format(Locale.US, "%.2f", sizeMb))

    fun rememberShareUri(uri: String) { shareUri = uri }
    fun shareUri(): String? = shareUri

    /** Takes the pending result (e.g. a build waiting to be shown) and replaces it with [next]. */
    fun consumePendingResult(next: Any?): Any? = pendingResult.also { pendingResult = next }

    /** "livedev" when the screen was opened for a live-dev build, else null. */
    fun getRunMode(): String? = intent.getStringExtra("run_mode")

    fun getBuilderSettings(): BuilderSettings? {
        val ai = intent.getBooleanExtra("use_ai_html", false)
        val studio = intent.getStringExtra("aistudio_zip_path") != null
        return if (ai || studio) BuilderSettings(isAiFlow = ai, isAiStudioImport = studio) else null
    }

    /** The syntax floor (lowering scripts for old WebViews) is on unless turned off in the builder's settings. */
    fun isSyntaxFloorEnabled(): Boolean = getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("syntax_floor", true)

    /** Only code the user brought (a ZIP or HTML file) is lowered. */
    fun isSyntaxFloorAllowed(): Boolean = sourceType != SOURCE_URL

    /** A direct build packs the picked project as it is: AI Studio imports and templates. */
    fun isDirectBuildEnabled(): Boolean =
        intent.getStringExtra("aistudio_zip_path") != null || intent.getStringExtra("template_zip_path") != null

    /** Tags from the access step: the API prefix field turns injection on. */
    fun getPushTagConfig(): PushTagConfig? {
        val prefix = htmlPrefixField?.text?.toString()?.trim().orEmpty()
        if (prefix.isEmpty()) return null
        return PushTagConfig(true, listOf("<script src=\"${prefix.trimEnd('/')}/appmint-push.js\"></script>"), listOf("<meta name=\"appmint-api\" content=\"$prefix\">"))
    }

    private val iconAliases = LinkedHashMap<String, String>()
    fun hasIconAliases(): Boolean = iconAliases.isNotEmpty()
    fun getIconAliases(): Map<String, String> = LinkedHashMap(iconAliases)

    /** Ticking remote update lists the account's remote (Supabase) projects and applies the one picked (FileChoiceCoroutine). */
    private fun pickRemoteProject() {
        setRemoteUpdateRunning(true)
        lifecycleScope.launch { FileChoiceCoroutine(app.core.AiKeyStore.getInstance(this@MainActivity), this@MainActivity).run() }
    }

    /** While remote projects are listed, the checkbox can't be ticked again. */
    fun setRemoteUpdateRunning(running: Boolean) { cbRemoteUpdate.isEnabled = !running }

    /**
     * Uses the remote [project] as the app's backend, as the AI studio's backend picker does: wakes it
     * (reading its keys) and remembers it as the project of this app (its package name).
     */
    suspend fun applyRemoteProject(loader: app.core.SupabaseClient, project: app.core.SupabaseClient.Project) {
        val ready = try { loader.resumeAndWait(project) } catch (e: Exception) {
            tvRemoteUpdateStatus.text = getString(R.string.conn_project_failed, e.message ?: e.toString())
            return
        }
        val appKey = etPackageName.text.toString().trim().ifEmpty { defaultPackageName(etAppName.text.toString().trim()) }
        val keyStore = app.core.AiKeyStore.getInstance(this)
        keyStore.saveAppProject(appKey, project.ref, project.name, keyStore.toSchemaName(appKey))
        val selected = getString(app.core.ResourceIds.projectSelected, project.name)
        tvRemoteUpdateStatus.text = getString(if (ready) app.core.ResourceIds.projectAppliedReady else app.core.ResourceIds.projectAppliedPending, selected)
    }

    /** The config the build uses: the form's, with the remote-update choice applied. */
    suspend fun loadConfig(base: ApkConfig): ApkConfig = base.copy(remoteUpdateEnabled = cbRemoteUpdate.isChecked)

    fun saveConfig(config: ApkConfig) = localStorageManager.saveConfig(config)

    fun showError(message: String) {
        tvRemoteUpdateStatus.text = message
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    fun showError(error: Exception) = showError(error.message ?: error.javaClass.simpleName)

    /** "m:ss" for a length in seconds. */
    fun formatDurationLabel(seconds: Double): String {
        val total = seconds.toLong()
        return String.format(Locale.US, "%d:%02d", total / 60, total % 60)
    }

    /** Shows the imported push sound and takes it into the app's config. */
    fun showSoundPreview(uri: Uri, file: File, seconds: Double) {
        pushSoundUri = uri
        tvPushSound.text = getString(R.string.main_push_sound_ready, file.name, formatDurationLabel(seconds))
    }

    fun pushSoundUri(): Uri? = pushSoundUri

    /** Keeps the measured length of a staged media [file] and returns it as a label ("m:ss"). */
    fun storeDuration(file: File, seconds: Double): String {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putFloat("duration_" + file.absolutePath, seconds.toFloat()).apply()
        return formatDurationLabel(seconds)
    }

    fun storeMeasuredDuration(file: File, seconds: Double): String = storeDuration(file, seconds)

    fun storedDuration(file: File): Double? =
        getSharedPreferences(PREFS, MODE_PRIVATE).takeIf { it.contains("duration_" + file.absolutePath) }
            ?.getFloat("duration_" + file.absolutePath, 0f)?.toDouble()

    /** The splash preview caption: the file name, plus its size when [showDetails]. */
    fun buildPreviewText(file: File, sizeMb: Double, showDetails: Boolean): String =
        if (showDetails) summaryFor(file, sizeMb) else file.name

    fun hideNativeAdContainer() = hideNativeAdContainer(findViewById(R.id.native_ad_container))

    /** Shows the built APK on the finish step: its summary, and sharing turned on. */
    fun showBuiltApk(file: File) {
        lastBuiltApk = file
        val sizeMb = file.length() / (1024.0 * 1024.0)
        savedResultStep(Uri.fromFile(file), file, sizeMb)
    }

    private fun shareBuiltApk() {
        val apk = lastBuiltApk ?: return
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_build_status, null)
        val dialog = AlertDialog.Builder(this).setView(view).setCancelable(false).show()
        lifecycleScope.launch {
            ApkShareCoroutine(dialog, this@MainActivity, apk.name, view.findViewById(R.id.build_progress), view.findViewById(R.id.build_status_text)).invoke(this)
        }
    }

    /** Shows the build progress dialog. */
    fun showStatusDialog(): StatusViewHolder {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_build_status, null)
        val dialog = AlertDialog.Builder(this).setView(view).setCancelable(false).show()
        return StatusViewHolder(dialog, view.findViewById(R.id.build_status_text), view.findViewById(R.id.build_progress))
    }

    /** Starts a build of the form's app (the Build button on the last step). */
    fun startBuild() {
        val config = collectConfig() ?: run { showStep(0); return }
        setBusy(true)
        launchBuild(config)
    }

    /** Builds the last config again (the failure dialog's retry). */
    fun restartBuild() {
        val config = lastConfig?.copy(remoteUpdateEnabled = cbRemoteUpdate.isChecked) ?: return startBuild()
        setBusy(true)
        launchBuild(config)
    }

    private fun launchBuild(config: ApkConfig) {
        longToastStep()
        val holder = showStatusDialog()
        lifecycleScope.launch {
            // A single HTML file is packed as the index.html of a build ZIP first.
            if (sourceType == SOURCE_HTML) {
                runCatching {
                    withContext(Dispatchers.IO) { PackageProjectCoroutine(this@MainActivity, copyUriToFile(this@MainActivity, selectedUri!!), null).run() }
                }.getOrElse { e -> holder.dialog.dismiss(); setBusy(false); showError(e.message ?: e.javaClass.simpleName); return@launch }
            }
            buildCoroutine(config, this@MainActivity, holder)
        }
    }

    // ---- Exports: copy/save the HTML page, preview the project offline ---------------------------

    private var pendingPage: String? = null
    private val saveDocument = registerForActivityResult(ActivityResultContracts.CreateDocument("text/html")) { uri ->
        val page = pendingPage
        if (uri != null && page != null) com.dorletec.generator.ui.HtmlPageExport.write(this, lifecycleScope, uri, page)
    }

    private fun bindExports() {
        findViewById<Button>(R.id.btn_export_html).setOnClickListener { lifecycleScope.launch { HtmlExportCoroutine(this@MainActivity).invoke(this) } }
        findViewById<Button>(R.id.btn_save_html).setOnClickListener { lifecycleScope.launch { saveExportStep(this@MainActivity) } }
        findViewById<Button>(R.id.btn_preview_zip).setOnClickListener { previewProject() }
    }

    /** The page the export writes (the picked HTML or JSX file's text), or null when there is none. */
    fun resolveDestination(): String? = readConfigPath(this).also { pendingPage = it }

    /** True when the picked page is a JSX file. */
    fun usesJsx(): Boolean = sourceType == SOURCE_HTML && selectedUri?.let { displayName(it) }?.endsWith(".jsx", ignoreCase = true) == true

    /** Writes the page of [resolveDestination] to a document the user creates, named [fileName]. */
    inner class PageWriter {
        fun write(fileName: String) = saveDocument.launch(fileName)
    }

    fun pageWriter(): PageWriter = PageWriter()

    /** Split sources (a page and its stylesheet) as the files of a preview bundle. */
    fun buildPreviewFiles(html: String, css: String): Map<String, String> = linkedMapOf("index.html" to html, "style.css" to css)

    /** The picked project as the preview zip [name]: a ZIP is copied as it is, a page becomes its index.html. */
    fun packPreviewZip(file: File, name: String): File {
        if (!file.name.endsWith(".zip", ignoreCase = true)) return zipSourceFile(file, name)
        val out = File(getExternalFilesDir(null), name)
        file.copyTo(out, overwrite = true)
        return out
    }

    /** Packs the picked ZIP or HTML page (or the web address's page) and opens it in the offline preview. */
    private fun previewProject() {
        val uri = selectedUri ?: return showError(getString(R.string.main_file_missing))
        lifecycleScope.launch {
            val zip = runCatching {
                withContext(Dispatchers.IO) {
                    val file = if (sourceType == SOURCE_ZIP) copyUriToFile(this@MainActivity, uri) else null
                    previewZipExport(null, this@MainActivity, file, if (file == null) readConfigPath(this@MainActivity) else null)
                }
            }.getOrElse { e -> return@launch showError(e.message ?: e.javaClass.simpleName) }
            startActivity(app.core.ExportBundler.previewIntent(this@MainActivity, zip, etAppName.text.toString(), null, false))
        }
    }

    private var builtBundle: File? = null
    fun setBuiltBundle(file: File?) { builtBundle = file }

    /** The builder has no split-source form (a page and its stylesheet apart): a build packs the picked file. */
    fun usesSplitSources(): Boolean = false
    fun splitSources(): Pair<String, String>? = null

    /**
     * The capability review of the built bundle, which a new bundle (PackageProjectCoroutine) starts
     * anew. The pick's scan (forms.capabilities) stays: it ticks the permissions of every build.
     */
    private var capabilitiesScanned = false
    private var capabilitiesPrompted = false
    private var capabilitiesReviewed = false
    private var capabilityNeeds = app.core.BridgeAuditor.Needed()
    private val capabilityPrompts = mutableListOf<String>()
    private val grantedCapabilities = mutableSetOf<String>()
    private val declinedCapabilities = mutableSetOf<String>()
    fun setCapabilitiesScanned(value: Boolean) { capabilitiesScanned = value }
    fun setCapabilitiesPrompted(value: Boolean) { capabilitiesPrompted = value }
    fun setCapabilitiesReviewed(value: Boolean) { capabilitiesReviewed = value }
    fun setCapabilityNeeds(needs: app.core.BridgeAuditor.Needed) { capabilityNeeds = needs }
    fun capabilityPrompts(): MutableList<String> = capabilityPrompts
    fun grantedCapabilities(): MutableSet<String> = grantedCapabilities
    fun declinedCapabilities(): MutableSet<String> = declinedCapabilities

    /** Shows a finished build on the last step: the APK's summary, and sharing turned on. */
    internal fun openBuildResult(file: File, notLiveDev: Boolean, isPreview: Boolean, hasLogo: Boolean, signing: BuildSigning?, deepLinkConfig: ApkConfig?) {
        showStep(steps.size - 1)
        showBuiltApk(file)
    }

    /** Size of the file at [uri] in bytes; 0 when the provider does not know it. */
    fun sizeOfUri(context: Context, uri: Uri): Long = ContentSizeReader.readSize(context.contentResolver, uri) ?: 0L

    /** The AdMob app id of the app being built, or null when it has none. */
    fun adsOrNull(activity: MainActivity): String? = activity.lastConfig?.admobAppId?.takeIf { it.isNotBlank() }

    /** Remembers where the APK of [config]'s package was last written. */
    fun recordApkPath(config: ApkConfig, path: String) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("apk_path_" + config.packageName, path).apply()
    }

    fun apkPathOf(packageName: String): String? = getSharedPreferences(PREFS, MODE_PRIVATE).getString("apk_path_$packageName", null)

    private fun displayName(uri: Uri): String =
        runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: uri.toString()

    companion object {
        const val SOURCE_URL = "url"
        const val SOURCE_ZIP = "zip"
        const val SOURCE_HTML = "html"
        val SOURCES = listOf(SOURCE_URL, SOURCE_ZIP, SOURCE_HTML)
        val INJECTION_TIMES = arrayOf("document-end", "document-start", "document-idle")
        private const val PREFS = "main_builder"

        fun isWebUrl(url: String): Boolean {
            val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
            return (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrBlank() && uri.host!!.contains('.')
        }

        /** True for a path or a file/content/asset address; false for a web address. */
        fun isLocal(value: String): Boolean {
            val v = value.trim().lowercase(Locale.ROOT)
            return !(v.startsWith("http://") || v.startsWith("https://") || v.startsWith("//") || v.startsWith("data:"))
        }

        /** Copies the picked file into the cache (picked/<name>) and returns the copy. */
        fun copyUriToFile(activity: Activity, uri: Uri): File {
            val name = (runCatching {
                activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            }.getOrNull() ?: uri.lastPathSegment ?: "picked").substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
            val dir = File(activity.cacheDir, "picked").apply { mkdirs() }
            val out = File(dir, name)
            activity.contentResolver.openInputStream(uri)?.use { input -> out.outputStream().use { input.copyTo(it) } }
                ?: throw java.io.FileNotFoundException(uri.toString())
            return out
        }

        /** The picked HTML page's text (the HTML source type), or null. */
        fun readConfigPath(activity: MainActivity): String? =
            activity.selectedUri?.takeIf { activity.sourceType == SOURCE_HTML }?.let { readLimitedText(activity, it, 2L * 1024 * 1024) }

        /** The developer's own keystore saved for [apkName] (path, alias, password), or null. */
        fun readSignKey(activity: Context, apkName: String): SignedApkBuilder.SignKey? {
            val p = activity.getSharedPreferences(PREFS, MODE_PRIVATE)
            val path = p.getString("sign_key_path_$apkName", null) ?: return null
            return SignedApkBuilder.SignKey(path, p.getString("sign_key_alias_$apkName", "").orEmpty(), p.getString("sign_key_password_$apkName", "").orEmpty())
        }

        fun rememberApkPath(activity: Context, apkName: String) {
            activity.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("last_apk", apkName).apply()
        }

        fun lastApkName(context: Context): String? = context.getSharedPreferences(PREFS, MODE_PRIVATE).getString("last_apk", null)

        /** Opens the share sheet for the APK at [uri]. */
        fun shareApk(activity: Activity, uri: Uri) {
            val send = Intent(Intent.ACTION_SEND)
                .setType("application/vnd.android.package-archive")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.main_share_apk)))
        }

        fun hideNativeAdContainer(layout: View) { layout.visibility = View.GONE }

    }
}

/** The text at [uri], or null when it can't be read or is longer than [maxBytes]. */
fun readLimitedText(context: Context, uri: Uri, maxBytes: Long): String? = try {
    context.contentResolver.openInputStream(uri)?.use { String(StreamUtils.readLimited(it, maxBytes), Charsets.UTF_8) }
} catch (e: Exception) {
    null
}

/** Zips [file] as the index.html of a build bundle named [name] in the cache (the builder's and the updaters' build zip). */
fun Context.zipSourceFile(file: File, name: String): File {
    val out = File(File(cacheDir, "bundles").apply { mkdirs() }, name)
    java.util.zip.ZipOutputStream(out.outputStream()).use { zos ->
        zos.putNextEntry(java.util.zip.ZipEntry("index.html"))
        file.inputStream().use { it.copyTo(zos) }
        zos.closeEntry()
    }
    return out
}
