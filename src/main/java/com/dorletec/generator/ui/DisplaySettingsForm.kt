/*
 * Builds the display and behaviour section of the generator's settings form as switches and
 * spinners inside a vertical LinearLayout, then reads the widget states back into an ApkConfig.
 * addTo seeds each widget from the raw config JSON, with hard-coded defaults, and returns a
 * Controls holding the widgets. Later, Controls.applyTo copies the current widget states onto a
 * config. Spinner positions are the link between the two steps: each position indexes a mode array
 * or the loading-style catalog, so option order must stay the same in both places.
 */
package com.dorletec.generator.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.dorletec.generator.ApkConfig
import com.dorletec.generator.LoadingStyleCatalog

import app.core.ResourceIds
import app.core.ScreenOrientation

import org.json.JSONObject

/**
 * Display, behaviour and safety options: fullscreen, top bar, click sounds, orientation, splash,
 * share-app and the long-press / copy-protection safety options.
 */
internal object DisplaySettingsForm {

    /**
     * Array index equals spinner position: 0 fit, 1 fill, 2 stretch; the strings are what gets
     * stored in splashScaleMode.
     */
    private val SCALE_MODES = arrayOf("fit", "fill", "stretch")
    /**
     * Position 0 means click sounds are disabled, so applyTo derives enableClickSound from the
     * position as well as the mode string.
     */
    private val CLICK_SOUND_MODES = arrayOf("off", "system", "always")

    /**
     * Holds the widgets created by addTo so their state can be read after the user edits them; the
     * parameter order must match the positional call at the end of addTo.
     */
    class Controls(
        private val swFullscreen: SwitchCompat,
        private val swFullscreenToggle: SwitchCompat,
        private val swKeepNav: SwitchCompat,
        private val swTopBar: SwitchCompat,
        private val spClickSound: Spinner,
        private val swVideoSkippable: SwitchCompat,
        private val swSplashFadeOut: SwitchCompat,
        private val spSplashLoading: Spinner,
        private val spOrientation: Spinner,
        private val spSplashScale: Spinner,
        private val swShareApp: SwitchCompat,
        private val swLinkMenu: SwitchCompat,
        private val swCopyProtection: SwitchCompat,
    ) {
        // Returns a copy of the given config with only these fields replaced; fields this form
        // does not own are carried over unchanged.
        fun applyTo(config: ApkConfig): ApkConfig = config.copy(
            enableFullscreen = swFullscreen.isChecked,
            enableFullscreenToggle = swFullscreenToggle.isChecked,
            fullscreenKeepNavButtons = swKeepNav.isChecked,
            enableTopBar = swTopBar.isChecked,
            enableShareApp = swShareApp.isChecked,
            enableLinkLongPressMenu = swLinkMenu.isChecked,
            enableCopyProtection = swCopyProtection.isChecked,
            enableClickSound = spClickSound.selectedItemPosition != 0,
            clickSoundMode = CLICK_SOUND_MODES[spClickSound.selectedItemPosition.coerceIn(0, CLICK_SOUND_MODES.size - 1)],
            splashVideoSkippable = swVideoSkippable.isChecked,
            splashFadeOut = swSplashFadeOut.isChecked,
            splashLoadingStyle = LoadingStyleCatalog.catalog.names()[spSplashLoading.selectedItemPosition.coerceIn(0, 2)],
            screenOrientation = when (spOrientation.selectedItemPosition) {
                // Positions follow the orientation spinner built in addTo: 0 auto, 1 portrait, 2
                // landscape; any other position falls back to UNSPECIFIED.
                1 -> ScreenOrientation.PORTRAIT
                2 -> ScreenOrientation.LANDSCAPE
                else -> ScreenOrientation.UNSPECIFIED
            },
            splashScaleMode = SCALE_MODES[spSplashScale.selectedItemPosition.coerceIn(0, SCALE_MODES.size - 1)],
        )
    }

    /**
     * Initial values come mostly from rawConfigJson rather than config; only orientation falls
     * back to config when the JSON has no recognised value. Widgets are appended to parent in call
     * order, which sets their on-screen order.
     */
    fun addTo(context: Context, parent: LinearLayout, config: ApkConfig, rawConfigJson: String?): Controls {
        // A null or malformed JSON string yields an empty object, so every control starts from its
        // default.
        val json = try { JSONObject(rawConfigJson ?: "{}") } catch (e: Exception) { JSONObject() }
        // Uses the default when the key is absent; otherwise org.json's optBoolean reads the
        // stored value.
        fun bool(key: String, default: Boolean) = if (json.has(key)) json.optBoolean(key, default) else default

        val swFullscreen = addSwitch(context, parent, context.getString(ResourceIds.cfg_fullscreen_label), bool("enableFullscreen", false), context.getString(ResourceIds.cfg_fullscreen_desc))
        val swKeepNav = addSwitch(context, parent, context.getString(ResourceIds.cfg_fullscreen_keep_nav), bool("fullscreenKeepNavButtons", false), context.getString(ResourceIds.cfg_fullscreen_keep_nav_desc))
        val swTopBar = addSwitch(context, parent, context.getString(ResourceIds.cfg_enable_topbar_label), bool("enableTopBar", true), null)
        val swFullscreenToggle = addSwitch(context, parent, context.getString(ResourceIds.cfg_fullscreen_toggle), bool("enableFullscreenToggle", false), context.getString(ResourceIds.cfg_fullscreen_toggle_desc))
        val spClickSound = run {
            // Disabled sound maps to position 0. When sound is enabled, a missing, unknown or
            // "off" mode (index -1 or 0) becomes 1 (system). For example, enabled with "always"
            // gives 2, and enabled with "off" gives 1.
            val savedClick = if (!bool("enableClickSound", true)) 0
                             else CLICK_SOUND_MODES.indexOf(json.optString("clickSoundMode", "system")).let { if (it <= 0) 1 else it }
            addSpinner(context, parent, context.getString(ResourceIds.cfg_click_sound_label),
                arrayOf(context.getString(ResourceIds.click_off), context.getString(ResourceIds.click_system), context.getString(ResourceIds.click_always)),
                savedClick,
            )
        }
        // A standalone hint under the spinner, because addSpinner has no hint parameter; its
        // colours match addSwitch's hint text.
        run {
            val hint = TextView(context); hint.text = context.getString(ResourceIds.cfg_click_sound_desc); hint.setTextSize(11f)
            hint.setTextColor(Color.parseColor(if (isDark(context)) "#999999" else "#777777"))
            hint.setPadding(0, dp(context, 2), 0, dp(context, 8)); parent.addView(hint)
        }

        // A recognised saved string takes priority. For example, "LANDSCAPE" selects 2 even when
        // config says PORTRAIT, and only a missing or unknown string consults
        // config.screenOrientation.
        val spOrientation = run {
            val saved = json.optString("screenOrientation", "")
            val idx = when (saved) {
                "PORTRAIT" -> 1
                "LANDSCAPE" -> 2
                "UNSPECIFIED" -> 0
                else -> when (config.screenOrientation) {
                    ScreenOrientation.PORTRAIT -> 1
                    ScreenOrientation.LANDSCAPE -> 2
                    else -> 0
                }
            }
            addSpinner(context, parent, context.getString(ResourceIds.cfg_orientation_label),
                arrayOf(context.getString(ResourceIds.orientation_auto), context.getString(ResourceIds.orientation_portrait), context.getString(ResourceIds.orientation_landscape)),
                idx,
            )
        }

        // Unknown or missing scale modes select index 1, which matches the "fill" default.
        val savedScale = SCALE_MODES.indexOf(json.optString("splashScaleMode", "fill")).let { if (it >= 0) it else 1 }
        val spSplashScale = addSpinner(context, parent, context.getString(ResourceIds.cfg_image_fit_label),
            arrayOf(context.getString(ResourceIds.scale_fit), context.getString(ResourceIds.scale_fill), context.getString(ResourceIds.scale_stretch)), savedScale)
        val swVideoSkippable = addSwitch(context, parent, context.getString(ResourceIds.cfg_video_skippable_label),
            json.optBoolean("splashVideoSkippable", true), null)
        val swSplashFadeOut = addSwitch(context, parent, context.getString(ResourceIds.cfg_splash_fade_out_label),
            json.optBoolean("splashFadeOut", false), null)
        // The saved style name is looked up in the catalog's name list, and an unknown name
        // selects 0. applyTo maps the position back through the same list, so the catalog order
        // must match these three labels.
        val spSplashLoading = run {
            val names = LoadingStyleCatalog.catalog.names()
            val savedStyle = names.indexOf(json.optString("splashLoadingStyle", "spinner")).let { if (it >= 0) it else 0 }
            addSpinner(context, parent, context.getString(ResourceIds.cfg_loading_style_label),
                arrayOf(context.getString(ResourceIds.loading_spinner), context.getString(ResourceIds.loading_bar), context.getString(ResourceIds.loading_dots)), savedStyle)
        }

        // The share-app option defaults to on when the key is absent; link menu and copy
        // protection default to off.
        val swShareApp = addSwitch(context, parent, context.getString(ResourceIds.cfg_share_app_label), bool("enableShareApp", true), context.getString(ResourceIds.cfg_share_app_desc))
        val swLinkMenu = addSwitch(context, parent, context.getString(ResourceIds.cfg_link_menu_label), bool("enableLinkLongPressMenu", false), context.getString(ResourceIds.cfg_link_menu_desc))
        val swCopyProtection = addSwitch(context, parent, context.getString(ResourceIds.cfg_copy_protection_label), bool("enableCopyProtection", false), context.getString(ResourceIds.cfg_copy_protection_desc))

        // Arguments are positional and follow the Controls parameter order, not the order the
        // widgets were added.
        return Controls(swFullscreen, swFullscreenToggle, swKeepNav, swTopBar, spClickSound, swVideoSkippable, swSplashFadeOut, spSplashLoading, spOrientation, spSplashScale, swShareApp, swLinkMenu, swCopyProtection)
    }

    /**
     * Adds a label followed by a full-width spinner. The selection is clamped to the option range,
     * so options must not be empty, because coerceIn throws when the upper bound is below zero.
     */
    private fun addSpinner(context: Context, parent: LinearLayout, label: String, options: Array<String>, selectedIndex: Int): Spinner {
        val tv = TextView(context); tv.text = label; tv.setTextSize(13f)
        tv.setTextColor(Color.parseColor(if (isDark(context)) "#BBBBBB" else "#555555"))
        tv.setPadding(0, dp(context, 10), 0, dp(context, 4)); parent.addView(tv)
        val sp = Spinner(context)
        sp.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, options)
        sp.setSelection(selectedIndex.coerceIn(0, options.size - 1))
        sp.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        parent.addView(sp); return sp
    }

    /**
     * Adds a full-width switch, optionally followed by smaller grey hint text.
     */
    private fun addSwitch(context: Context, parent: LinearLayout, label: String, checked: Boolean, hint: String?): SwitchCompat {
        val sw = SwitchCompat(context); sw.text = label; sw.setTextSize(14f); sw.isChecked = checked
        sw.setTextColor(if (isDark(context)) Color.WHITE else Color.parseColor("#1A1F3A"))
        // The bottom padding shrinks to 2dp when a hint follows, so the hint sits directly under
        // its switch.
        sw.setPadding(0, dp(context, 10), 0, dp(context, if (hint != null) 2 else 10))
        sw.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        parent.addView(sw)
        if (hint != null) {
            val tv = TextView(context); tv.text = hint; tv.setTextSize(11f)
            tv.setTextColor(Color.parseColor(if (isDark(context)) "#999999" else "#777777"))
            tv.setPadding(0, 0, 0, dp(context, 8)); parent.addView(tv)
        }
        return sw
    }

    /**
     * Converts dp to pixels and truncates the result; for example, 10 at density 2.75 gives 27
     * pixels.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    /**
     * True only when the current configuration's night-mode bits are set to yes; the result picks
     * light or dark text colours.
     */
    private fun isDark(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}
