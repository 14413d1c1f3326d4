/*
 * Checks a Telegram bot token online and, only if it passes, stores the token, chat id and switch
 * state, then confirms with a toast.
 */
package com.dorletec.generator.ui

import android.widget.Switch
import android.widget.Toast
import app.core.ApiKeyValidator
import app.core.ResourceIds

/**
 * Validates and saves the Telegram bot token + chat id. If the switch
 * is on, deploys the Telegram connector functions.
 */
internal suspend fun addTelegramSaveCoroutine(token: String, activity: AiAppCreationActivity, chatId: String, enableSwitch: Switch) {
    val v = ApiKeyValidator.verifyBotTokenOnline(token)
    if (!v.isOk) {
        Toast.makeText(activity, v.error ?: activity.getString(ResourceIds.telegram_token_check_failed), Toast.LENGTH_LONG).show()
        // Nothing is stored when the check fails, and the chat id itself is never checked here.
        return
    }
    activity.keyStore.setTelegramBotToken(token)
    activity.keyStore.setTelegramChatId(chatId)
    activity.keyStore.setTelegramEnabled(enableSwitch.isChecked)
    val msg = if (v.detail != null) activity.getString(ResourceIds.telegram_connected_detail, v.detail) else activity.getString(ResourceIds.telegram_connected)
    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    // The enabled flag is saved even when off, but deployment runs only when the switch is on.
    if (enableSwitch.isChecked) activity.deployConnectorFunctions("Telegram")
}
