/*
 * Detects a Telegram chat id from a bot token and writes it into the chat field, or shows why the
 * lookup failed.
 */
package com.dorletec.generator.ui

import android.widget.EditText
import android.widget.Toast
import app.core.detectTelegramChatId
import app.core.ResourceIds

internal suspend fun addTelegramChatLookupCoroutine(token: String, chatInput: EditText, activity: AiAppCreationActivity) {
    val r = detectTelegramChatId(token)
    // An ok result without a detail counts as a failure.
    if (r.isOk && r.detail != null) {
        chatInput.setText(r.detail)
        Toast.makeText(activity, activity.getString(ResourceIds.telegram_chat_found, r.detail), Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(activity, r.error ?: activity.getString(ResourceIds.telegram_chat_lookup_failed), Toast.LENGTH_LONG).show()
    }
}
