/*
 * Builds a vertical form of two comma-separated text fields and a switch, fills it from an
 * audience JSON object through Audience.fromJson, and reads it back as an Audience wrapped in
 * Value. The init block adds the views before calling load, so an initial object shows at once.
 */
package com.dorletec.generator.ui

import android.content.Context
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import app.core.AppMintPushClient
import com.dorletec.generator.R
import com.google.gson.JsonObject

/** Audience targeting for a send or an automation: countries, languages and the notification state. */
class PushAudienceEditor(ctx: Context, ui: PushWizardUi, initial: JsonObject? = null) {

    /** The chosen audience; [payload] is what the service gets (null = everyone). */
    class Value(val audience: AppMintPushClient.Audience) {
        val payload: JsonObject? get() = audience.toJson()
    }

    val view: LinearLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    val countries = ui.field(ctx.getString(R.string.push_audience_countries_hint))
    val languages = ui.field(ctx.getString(R.string.push_audience_languages_hint))
    val notifOn = SwitchCompat(ctx).apply { text = ctx.getString(R.string.push_audience_notif_on) }

    init {
        view.addView(ui.label(ctx.getString(R.string.push_audience_title)))
        view.addView(countries)
        view.addView(languages)
        view.addView(notifOn)
        load(initial)
    }

    /** Shows the audience in [json] (null = everyone). */
    fun load(json: JsonObject?) {
        val a = AppMintPushClient.Audience.fromJson(json)
        countries.setText(a.countries.joinToString(", "))
        languages.setText(a.languages.joinToString(", "))
        notifOn.isChecked = a.notifOn
    }

    /**
     * Splits on commas, trims each piece and drops empty ones, so " us, , de " gives [us, de] and
     * an empty field gives an empty list.
     */
    private fun list(text: String) = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Country codes are uppercased and language codes lowercased, so "us, De" in both fields gives
     * countries [US, DE] and languages [us, de].
     */
    fun value(): Value = Value(AppMintPushClient.Audience(
        countries = list(countries.text.toString()).map { it.uppercase() },
        languages = list(languages.text.toString()).map { it.lowercase() },
        notifOn = notifOn.isChecked,
    ))
}
