package com.dorletec.generator.ui.promote

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import app.core.DeviceSpec
import app.core.PromoteStore
import app.core.ResourceIds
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
    val field = ui.field(activity, "https://youtu.be/…").apply {
        setText(store.checklist(pkg).videoUrl)
        inputType = android.text.InputType.TYPE_TEXT_VARIATION_URI or android.text.InputType.TYPE_CLASS_TEXT
    }
    val err = ui.text(activity, activity.getString(ResourceIds.videoUrlInvalid), AppType.Role.Caption, Tokens.error(activity)).apply {
        visibility = View.GONE
    }
    body.addView(field, ui.lpMatch(Space.md))
    body.addView(err)
    val dialog = ui.dialog(activity).v(ResourceIds.videoUrlTitle).x(body)
        .r(ResourceIds.save, null)
        .k(ResourceIds.cancel, null)
        .create()
    // getButton only returns the button once the dialog is shown; this click listener keeps the
    // dialog open while the URL is invalid.
    dialog.setOnShowListener {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // Trimmed, so whitespace-only input is saved as an empty URL.
            val url = field.text.toString().trim()
            if (url.isNotEmpty() && !DeviceSpec.isVideoUrl(url)) {
                err.visibility = View.VISIBLE
            } else {
                // updatedAt is stamped on every save, even when the URL is unchanged.
                store.updateChecklist(pkg) { it.copy(videoUrl = url, updatedAt = System.currentTimeMillis()) }
                dialog.dismiss()
                onSaved()
            }
        }
    }
    dialog.show()
}
