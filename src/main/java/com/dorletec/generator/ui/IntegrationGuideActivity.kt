package com.dorletec.generator.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dorletec.generator.R
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Components
import com.dorletec.generator.ui.design.DsToast
import com.dorletec.generator.ui.design.Radius
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens

/**
 * Step-by-step setup guide of one integration section, chosen by the Int extra
 * [EXTRA_SECTION_ID]. The steps are written in English and shown in the device language
 * through [GuideStepsTranslations] (string resources `guide_<section>_<n>_title/_desc/_linktext`);
 * a step without those resources stays in English. An unknown section closes the screen.
 */
class IntegrationGuideActivity : AppCompatActivity() {

    /** A guide section: its key for [GuideStepsTranslations], its title and its English steps. */
    private class Section(val key: String, val title: Int, val steps: List<GuideStep>)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val section = SECTIONS[intent.getIntExtra(EXTRA_SECTION_ID, -1)]
        if (section == null) {
            finish()
            return
        }
        val steps = GuideStepsTranslations.translate(section.steps, section.key, this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Tokens.background(this@IntegrationGuideActivity))
        }
        root.addView(Components.topBar(this, getString(section.title)) { finish() })
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Space.lg, 0, Space.lg, Space.lg)
        }
        steps.forEachIndexed { i, step -> list.addView(stepCard(i, step)) }
        root.addView(ScrollView(this).apply { addView(list) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    private fun stepCard(index: Int, step: GuideStep): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        tag = "step:$index"
        setPadding(Space.lg, Space.md, Space.lg, Space.md)
        background = Components.surface(this@IntegrationGuideActivity, Tokens.surface(this@IntegrationGuideActivity),
            Radius.md, Tokens.outlineSubtle(this@IntegrationGuideActivity))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = Space.sm }
        val ctx = this@IntegrationGuideActivity
        addView(TextView(ctx).apply {
            text = getString(R.string.integration_guide_step, index + 1)
            AppType.apply(this, AppType.Role.Caption, Tokens.primary(ctx))
        })
        addView(TextView(ctx).apply {
            tag = "title"
            text = step.title
            AppType.apply(this, AppType.Role.TitleS, Tokens.onSurface(ctx))
            setPadding(0, Space.xs, 0, Space.sm)
        })
        addView(TextView(ctx).apply {
            tag = "description"
            text = step.description
            AppType.apply(this, AppType.Role.Body, Tokens.onSurface(ctx))
            setTextIsSelectable(true)
        })
        step.code?.let { code ->
            addView(TextView(ctx).apply {
                tag = "code"
                text = code
                AppType.apply(this, AppType.Role.Body, Tokens.onSurface(ctx))
                typeface = Typeface.MONOSPACE
                setTextIsSelectable(true)
                setPadding(Space.md, Space.sm, Space.md, Space.sm)
                background = Components.surface(ctx, Tokens.surfaceVariant(ctx), Radius.sm)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = Space.sm })
            addView(Components.button(ctx, getString(R.string.integration_guide_copy), Components.ButtonStyle.Text).apply {
                tag = "copy"
                setOnClickListener {
                    getSystemService(ClipboardManager::class.java)
                        .setPrimaryClip(ClipData.newPlainText(step.title, code))
                    DsToast.show(ctx, getString(R.string.integration_guide_copied))
                }
            })
        }
        step.link?.let { link ->
            addView(Components.button(ctx, step.linkText ?: link, Components.ButtonStyle.Tonal).apply {
                tag = "link"
                setOnClickListener { open(link) }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = Space.sm })
        }
        if (step.downloads.isNotEmpty()) {
            step.downloadLabel?.let { label ->
                addView(TextView(ctx).apply {
                    text = label
                    AppType.apply(this, AppType.Role.Label, Tokens.onSurfaceVariant(ctx))
                    setPadding(0, Space.sm, 0, 0)
                })
            }
            for ((name, url) in step.downloads) {
                addView(Components.button(ctx, name, Components.ButtonStyle.Outline).apply {
                    tag = "download"
                    setOnClickListener { open(url) }
                })
            }
        }
    }

    private fun open(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            DsToast.show(this, getString(R.string.integration_guide_no_browser))
        }
    }

    companion object {
        const val EXTRA_SECTION_ID = "extra_section_id"

        /** Section 58: Facebook Login, opened from the growth integrations form. */
        private val SECTIONS: Map<Int, Section> = mapOf(
            58 to Section(
                "facebookLogin", R.string.integration_guide_facebook_login,
                listOf(
                    GuideStep(
                        "Create a Facebook app",
                        "Sign in to Facebook Developers and create an app:\n• My Apps → Create app\n• Choose the use case to authenticate users with Facebook Login\n• Give it your app's name and contact email",
                        link = "https://developers.facebook.com/apps",
                        linkText = "Open Facebook Developers",
                    ),
                    GuideStep(
                        "Copy the App ID",
                        "In your Facebook app: App settings → Basic. The App ID is a number (digits only). Paste it into the Facebook App ID field in the generator.",
                    ),
                    GuideStep(
                        "Copy the Client Token",
                        "App settings → Advanced → Security → Client token. It has 32 characters. Paste it into the Client Token field in the generator.",
                    ),
                    GuideStep(
                        "Add the Android platform",
                        "App settings → Basic → Add platform → Android:\n• Package name: your app's package name, exactly\n• Key hashes: the key hash of the key you sign your app with\n• Save changes",
                    ),
                    GuideStep(
                        "Add the redirect URL",
                        "Facebook Login → Settings → Valid OAuth Redirect URIs. Add this URL (the Copy button next to the Facebook fields in the generator copies it too), then save:",
                        code = "https://appmaker.example/fb-return/",
                    ),
                    GuideStep(
                        "Turn it on in the generator",
                        "In the generator:\n1. Turn on Facebook Login\n2. Paste the App ID and the Client Token\n3. Turn on App Events if you want installs and app opens counted in Facebook's Events Manager\n4. Build your app",
                    ),
                    GuideStep(
                        "Go live",
                        "While the Facebook app is in Development mode, only people with a role in it (admins, developers, testers) can log in. Add a Privacy Policy URL in App settings → Basic, then switch App Mode to Live.",
                    ),
                ),
            ),
        )
    }
}
