/*
 * Reports a prompt with the reason at index which, then confirms with a toast once reportPrompt
 * returns; an out-of-range index throws before anything is sent.
 */
package com.dorletec.generator.ui

import android.widget.Toast
import app.core.ResourceIds
import com.dorletec.generator.data.PromptsChallengeManager

internal suspend fun PromptsChallengeActivity.reportPromptReason(prompt: PromptsChallengeManager.Prompt, reasons: Array<String>, which: Int) {
    manager.reportPrompt(prompt.id, reasons[which])
    Toast.makeText(this, getString(ResourceIds.promptReported), Toast.LENGTH_SHORT).show()
}
