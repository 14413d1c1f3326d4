/*
 * Builds the growth-integrations section of an activity's form (Facebook Login, Firebase Analytics
 * and RevenueCat) from views looked up once in the activity layout. Each integration's switch
 * shows or hides its field container, and the Firebase switch also calls back to the host. apply
 * fills the views from a GrowthSettings, and settings reads them back into a new one with trimmed
 * text. problem runs the same values through problemFor and returns a localized message, or null
 * when the enabled integrations are complete. problemFor and problemRes live in the companion, so
 * they can check settings without any views.
 */
package com.dorletec.generator.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Toast
import com.dorletec.generator.GrowthSettings
import com.dorletec.generator.R

/**
 * The activity must already have its content view set, because every field below calls
 * findViewById during construction.
 */
class GrowthIntegrationsForm(
    private val activity: Activity,
    private val signing: () -> Triple<String, Boolean, String>,
    private val onFirebaseChanged: () -> Unit
) {

    /**
     * Public so the host can read or observe the Facebook switch directly, as it can the Firebase
     * switch.
     */
    val swFacebook: CompoundButton = activity.findViewById(R.id.swFacebook)
    private val fbContainer: View = activity.findViewById(R.id.fbFields)
    private val etFbAppId: EditText = activity.findViewById(R.id.etFacebookAppId)
    private val etFbToken: EditText = activity.findViewById(R.id.etFacebookClientToken)
    private val swFbEvents: CompoundButton = activity.findViewById(R.id.swFacebookAppEvents)
    private val btnCopyRedirect: Button = activity.findViewById(R.id.btnCopyFbRedirect)
    val swFirebase: CompoundButton = activity.findViewById(R.id.swFirebase)
    private val fbaContainer: View = activity.findViewById(R.id.fbaFields)
    private val swScreenViews: CompoundButton = activity.findViewById(R.id.swScreenViews)
    private val swRevenueCat: CompoundButton = activity.findViewById(R.id.swRevenueCat)
    private val rcContainer: View = activity.findViewById(R.id.rcFields)
    private val etRcKey: EditText = activity.findViewById(R.id.etRevenueCatKey)

    init {
        // Shows the container only while its switch is on; extra runs on every toggle.
        fun show(box: CompoundButton, container: View, extra: () -> Unit = {}) {
            box.setOnCheckedChangeListener { _, checked ->
                container.visibility = if (checked) View.VISIBLE else View.GONE
                extra()
            }
            // The listener fires only on later changes, so the starting visibility is set here
            // from the current state, and extra is not run for it.
            container.visibility = if (box.isChecked) View.VISIBLE else View.GONE
        }
        show(swFacebook, fbContainer)
        show(swFirebase, fbaContainer) { onFirebaseChanged() }
        show(swRevenueCat, rcContainer)
        // Copies the fixed redirect URL to the clipboard as plain text, then confirms with a
        // localized toast.
        btnCopyRedirect.setOnClickListener {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("Facebook redirect URL", "https://appmaker.example/fb-return/"))
            Toast.makeText(activity, activity.getString(R.string.facebook_redirect_copied), Toast.LENGTH_SHORT).show()
        }
        // Opens the integration guide activity with a section id extra, which
        // IntegrationGuideActivity is expected to read.
        activity.findViewById<View>(R.id.facebookSetupGuide).setOnClickListener {
            activity.startActivity(
                Intent(activity, IntegrationGuideActivity::class.java)
                    .putExtra("extra_section_id", 58)
            )
        }
    }

    fun apply(growth: GrowthSettings?) {
        // A null argument fills the form from GrowthSettings.DEFAULT.
        val g = growth ?: GrowthSettings.DEFAULT
        // orEmpty turns a null field into an empty text box, so settings later reads it back as an
        // empty string.
        etFbAppId.setText(g.facebookAppId.orEmpty())
        etFbToken.setText(g.facebookClientToken.orEmpty())
        swFbEvents.isChecked = g.facebookAppEvents
        swScreenViews.isChecked = g.analyticsScreenViews
        etRcKey.setText(g.revenueCatApiKey.orEmpty())
        // The switches are set after the fields, so any listener that fires already sees the new
        // values. Changing swFirebase here also triggers onFirebaseChanged.
        swFacebook.isChecked = g.facebookEnabled
        swFirebase.isChecked = g.firebaseAnalytics
        swRevenueCat.isChecked = g.revenueCatEnabled
    }

    fun problem(): String? {
        // problemFor returns only one of the four constants, or null.
        val english = problemFor(settings()) ?: return null
        // Every constant has a resource in problemRes, so the English text is only a fallback for
        // an unmapped string.
        return problemRes(english)?.let { id -> activity.getString(id) } ?: english
    }

    fun settings(): GrowthSettings = GrowthSettings(
        facebookEnabled = swFacebook.isChecked,
        facebookAppId = etFbAppId.text.toString().trim(),
        facebookClientToken = etFbToken.text.toString().trim(),
        facebookAppEvents = swFbEvents.isChecked,
        firebaseAnalytics = swFirebase.isChecked,
        analyticsScreenViews = swScreenViews.isChecked,
        revenueCatEnabled = swRevenueCat.isChecked,
        revenueCatApiKey = etRcKey.text.toString().trim()
    )

    companion object {
        const val FB_APP_ID = "Facebook Login: enter your Facebook App ID (digits only) from Facebook Developers → your app → App settings → Basic."
        const val FB_TOKEN = "Facebook Login: enter the 32-character Client Token from App settings → Advanced → Security."
        const val RC_PUBLIC = "RevenueCat: enter the public Google Play SDK key that starts with goog_ (Project settings → API keys)."
        const val RC_SECRET = "RevenueCat: that is a SECRET key (sk_…). Never put it in an app — use the public Google Play key that starts with goog_."

        // Returns the first failing check, in a fixed order: Facebook App ID, Facebook token,
        // RevenueCat secret key, RevenueCat public key. For example, Facebook enabled with an
        // empty App ID gives FB_APP_ID even if the RevenueCat key is also wrong. Fields of
        // disabled integrations are never checked.
        fun problemFor(s: GrowthSettings): String? {
            if (s.facebookEnabled) {
                if (!GrowthSettings.isValidProjectNumber(s.facebookAppId)) return FB_APP_ID
                if (!GrowthSettings.isValidHex32(s.facebookClientToken)) return FB_TOKEN
            }
            if (s.revenueCatEnabled) {
                // The secret-key test runs before the public-key test, so an sk_ key gets the more
                // specific RC_SECRET warning instead of RC_PUBLIC.
                if (GrowthSettings.isRevenueCatSecretKey(s.revenueCatApiKey)) return RC_SECRET
                if (!GrowthSettings.isRevenueCatPublicKey(s.revenueCatApiKey.trim())) return RC_PUBLIC
            }
            return null
        }

        // Maps an English problem message to its translated string resource.
        fun problemRes(english: String): Int? = when {
            // Matching is by exact string equality, so editing a constant's text still maps as
            // long as both sides use the constant.
            english == FB_APP_ID -> R.string.prob_fb_app_id
            english == FB_TOKEN -> R.string.prob_fb_token
            english == RC_PUBLIC -> R.string.prob_rc_public
            english == RC_SECRET -> R.string.prob_rc_secret
            else -> null
        }
    }
}
