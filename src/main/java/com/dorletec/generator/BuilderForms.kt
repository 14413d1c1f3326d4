/*
 * Holds the builder screen's form panels and serves as the quick-create panel's host. extras,
 * engagement and quick exist from construction, but attach must run before prefill, problem,
 * applyTo or applyCapabilities, since those read the lateinit panels and the location box it sets.
 * prefill pushes an ApkConfig into the panels, and applyTo copies their values back into a config,
 * merging in the permissions the last scan asked for. The host overrides turn quick-create choices
 * into the activity's source type, fields and pickers.
 */
package com.dorletec.generator

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.core.BridgeAuditor
import com.dorletec.generator.ui.BackgroundWizardSection
import com.dorletec.generator.ui.EngagementPanel
import com.dorletec.generator.ui.GrowthIntegrationsForm
import com.dorletec.generator.ui.NativeExtrasPanel
import com.dorletec.generator.ui.NativeFeatureControls
import com.dorletec.generator.ui.QuickCreatePanel
import com.dorletec.generator.ui.wizard.StepPreview
import com.dorletec.generator.ui.wizard.StepPreviewSheet
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The form panels MainActivity hosts: the quick-create overlay, the splash-name animation and
 * engagement settings, native extras and alternate icons, Android TV / Health Connect, growth
 * integrations, and the background section below the location permission. [attach] builds them
 * into the screen's containers; [applyTo] reads them into the ApkConfig the build uses.
 */
class BuilderForms(private val activity: MainActivity) : QuickCreatePanel.Host {

    /** Registers its image picker, so it is made with the activity, before the activity starts. */
    val extras = NativeExtrasPanel(activity)
    /**
     * quick gets this object as its host, so its create, more-options and pick actions come back
     * to the overrides below.
     */
    val engagement = EngagementPanel(activity)
    val quick = QuickCreatePanel(activity, this)
    /**
     * Assigned in attach, like growth, background and locationBox; reading any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var features: NativeFeatureControls
    lateinit var growth: GrowthIntegrationsForm
    lateinit var background: BackgroundWizardSection
    private lateinit var locationBox: CheckBox

    /** What the last scan of the picked project found it needs; it ticks the matching permissions. */
    var capabilities = BridgeAuditor.Needed()
        /**
         * Only applyCapabilities replaces it; applyTo reads it to add the permissions the scan
         * found.
         */
        private set

    fun attach() {
        engagement.attach(activity.findViewById<LinearLayout>(R.id.splash_anim_container), activity.findViewById(R.id.engagement_container))
        extras.attach(activity.findViewById(R.id.alt_icons_container), activity.findViewById(R.id.native_extras_container))
        features = NativeFeatureControls(activity)
        // The supplier reads the package-name field on each call, so a later edit is seen; the
        // other two values are fixed and the second lambda does nothing.
        growth = GrowthIntegrationsForm(activity, { Triple(activity.etPackageName.text.toString(), true, "") }, {})
        locationBox = activity.findViewById(R.id.cb_permission_location)
        background = BackgroundWizardSection(activity).apply {
            // When the background section needs location, it ticks the location box, and applyTo
            // then turns that into locationFine.
            installBelow(locationBox)
            onNeedsLocation = { locationBox.isChecked = true }
        }
        // Runs after every panel above is assigned, because prefill touches all of them; a default
        // config gives every panel its starting values.
        prefill(ApkConfig())
        activity.findViewById<View>(R.id.btn_step_preview).setOnClickListener { previewStep() }
        activity.findViewById<View>(R.id.btn_zip_sound).setOnClickListener {
            // pickZipEntry calls this on the IO dispatcher; the copied sound is imported and then
            // deleted, so the copy is only temporary.
            activity.pickZipEntry(activity.soundEntries.toList()) { ImportSoundTask(Uri.fromFile(it), activity).run(); it.delete() }
        }
        activity.findViewById<View>(R.id.btn_zip_music).setOnClickListener {
            // setMusic changes a view, so it switches to Main; this copy is kept because musicUri
            // points at it.
            activity.pickZipEntry(activity.musicEntries.toList()) { withContext(Dispatchers.Main) { setMusic(it) } }
        }
    }

    /** The wizard step on screen. */
    fun currentStep(): StepPreview.Step = mapOf(
        R.id.step_display to StepPreview.Step.DISPLAY, R.id.step_integrate to StepPreview.Step.INTEGRATE,
        R.id.step_access to StepPreview.Step.ACCESS, R.id.step_finish to StepPreview.Step.FINISH,
    ).entries.firstOrNull { activity.findViewById<View>(it.key).visibility == View.VISIBLE }?.value ?: StepPreview.Step.BASIC

    /** Shows the current step's preview sheet of the form's config (nothing when the form has a problem). */
    fun previewStep() {
        // The step is read before the config is collected; a null config means the form has a
        // problem, and no sheet is shown.
        val step = currentStep()
        val config = activity.collectConfig() ?: return
        activity.lifecycleScope.launch {
            // Images load on the IO dispatcher, and the sheet is shown back on the scope's main
            // dispatcher.
            val images = withContext(Dispatchers.IO) { previewImagesLoader(step, config, activity) }
            StepPreviewSheet.show(activity, step, config, images)
        }
    }

    /** Background music taken from the picked ZIP; it goes into the config's music. */
    var musicUri: String? = null
        private set

    /**
     * Touches a TextView, so it must be called on the main thread.
     */
    fun setMusic(file: File) {
        musicUri = Uri.fromFile(file).toString()
        activity.findViewById<TextView>(R.id.tv_zip_music).text = activity.getString(R.string.forms_music_ready, file.name)
    }

    /** Shows [config]'s values in every panel. */
    fun prefill(config: ApkConfig) {
        // The engagement panel gets the rate prompt, what's-new text, splash animation and splash
        // name size from the config.
        engagement.prefill(config.ratePrompt, config.whatsNew, config.splashNameAnimation, config.splashNameSizeSp)
        extras.prefill(config.enableCrashReports, config.enableDeviceIntegrity,
            config.integrityCloudProjectNumber?.takeIf { it != "0" }.orEmpty(), config.alternateIcons.orEmpty())
        features.prefill(config.enableAndroidTv, config.enableHealthConnect, config.healthReadTypes.orEmpty(), config.healthWriteTypes.orEmpty())
        growth.apply(config.growth)
        background.set(config.backgroundExecution)
        // Taken from the config here; applyCapabilities may tick it later.
        locationBox.isChecked = config.permissions.locationFine
    }

    /** The first problem of the panels on [step] (shown to the user), or null. */
    fun problem(step: StepPreview.Step): String? {
        // DISPLAY checks only the splash part of the engagement panel, while INTEGRATE runs its
        // checks in order and the first non-null message wins; other steps never report a problem.
        val problem = when (step) {
            StepPreview.Step.DISPLAY -> engagement.problem(splash = true, engage = false)
            StepPreview.Step.INTEGRATE -> engagement.problem(splash = false, engage = true)
                ?: extras.altIconsProblem() ?: extras.integrityProblem() ?: features.healthProblem() ?: growth.problem()
            else -> null
        }
        // The message is shown here, so callers only test the result for null.
        problem?.let { Toast.makeText(activity, it, Toast.LENGTH_LONG).show() }
        return problem
    }

    /** [config] with the panels' values. */
    fun applyTo(config: ApkConfig): ApkConfig {
        // Each listed permission is on when either the config or the scan asks for it, so the scan
        // only adds (camera false in the config and true in the scan gives true); locationFine is
        // the box alone, so unticking it drops location.
        val n = capabilities
        val p = config.permissions
        // The music uri keeps the config's earlier value unless a ZIP entry has been picked since.
        return config.copy(
            ratePrompt = engagement.getRatePrompt(),
            whatsNew = engagement.getWhatsNew(),
            splashNameAnimation = engagement.getSplashNameAnimation(),
            splashNameSizeSp = engagement.getSplashNameSizeSp(),
            enableCrashReports = extras.crashReports,
            enableDeviceIntegrity = extras.deviceIntegrity,
            integrityCloudProjectNumber = extras.cloudProjectNumber ?: "0",
            alternateIcons = extras.alternateIcons(),
            enableAndroidTv = features.androidTv,
            enableHealthConnect = features.healthConnect,
            healthReadTypes = features.healthRead,
            healthWriteTypes = features.healthWrite,
            growth = growth.settings(),
            backgroundExecution = background.value(),
            customBackgroundMusicUri = musicUri ?: config.customBackgroundMusicUri,
            permissions = p.copy(
                camera = p.camera || n.camera, microphone = p.microphone || n.microphone,
                locationFine = locationBox.isChecked, contacts = p.contacts || n.contacts,
                contactsWrite = p.contactsWrite || n.contactsWrite, calendar = p.calendar || n.calendar,
                sms = p.sms || n.sms, callLog = p.callLog || n.callLog, vibrate = p.vibrate || n.vibrate,
                bluetooth = p.bluetooth || n.bluetooth, nfc = p.nfc || n.nfc, biometric = p.biometric || n.biometric,
                notifications = p.notifications || n.notifications, reminders = p.reminders || n.reminders,
                alarmClock = p.alarmClock || n.alarmClock, dndAccess = p.dndAccess || n.dndAccess,
                safFolderAccess = p.safFolderAccess || n.safFolderAccess, keystore = p.keystore || n.keystore,
            ),
        )
    }

    /** Keeps the scan's needs, lists them on the access step and ticks the location permission they ask for. */
    fun applyCapabilities(needs: BridgeAuditor.Needed) {
        capabilities = needs
        // The text is cleared when the scan found nothing.
        activity.findViewById<TextView>(R.id.tv_capabilities).text =
            needs.toLabels().takeIf { it.isNotEmpty() }?.let { activity.getString(R.string.forms_capabilities_found, it.joinToString(", ")) } ?: ""
        // The box is only ever ticked here, never unticked, so a later scan without location keeps
        // the user's earlier choice.
        if (needs.location || needs.backgroundLocation || needs.geofencing) locationBox.isChecked = true
    }

    /**
     * Only these three panels keep state across recreation; the others get their values from
     * prefill again.
     */
    fun save(out: Bundle) { quick.save(out); engagement.save(out); extras.save(out) }

    fun restore(saved: Bundle) {
        // The quick panel is restored only when it was open.
        if (saved.containsKey(QuickCreatePanel.KEY_OPEN) && saved.getBoolean(QuickCreatePanel.KEY_OPEN)) quick.restore(saved)
        engagement.restore(saved)
        extras.restore(saved)
    }

    // ---- QuickCreatePanel.Host ----

    private fun sourceOf(quickSource: String) = when (quickSource) {
        // Any unrecognised quick source is treated as a URL.
        QuickCreatePanel.SOURCE_ZIP -> MainActivity.SOURCE_ZIP
        QuickCreatePanel.SOURCE_HTML -> MainActivity.SOURCE_HTML
        else -> MainActivity.SOURCE_URL
    }

    override fun create(source: String, url: String, name: String) {
        // Fills the form just as moreOptions does, then starts the build at once.
        moreOptions(source, url, name)
        activity.startBuild()
    }

    override fun moreOptions(source: String, url: String, name: String) {
        activity.selectSourceType(sourceOf(source))
        // The URL field is set only for the URL source; the app name is always set.
        if (sourceOf(source) == MainActivity.SOURCE_URL) activity.etWebsiteUrl.setText(url)
        activity.etAppName.setText(name)
        quick.hide()
    }

    override fun packageFor(name: String): String = activity.defaultPackageName(name)

    override fun pickZip() { activity.selectSourceType(MainActivity.SOURCE_ZIP); activity.openZipLanePicker() }

    override fun pickHtml() { activity.selectSourceType(MainActivity.SOURCE_HTML); activity.openHtmlLanePicker() }

    /**
     * Gives the picked file's label only when a file is selected and the screen's source type
     * matches [source]; otherwise null.
     */
    override fun pickedName(source: String): String? =
        activity.selectedUri()?.takeIf { activity.sourceType() == sourceOf(source) }
            ?.let { activity.findViewById<TextView>(R.id.tv_picked_file).text.toString() }
}
