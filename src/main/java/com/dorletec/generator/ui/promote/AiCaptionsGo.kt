/*
 * Sends the system and user prompts to the AI repository with 1500 and the activity's call. The
 * progress dialog is closed on either outcome. On success, the payload is parsed into a listing
 * that fills the captions. Request failures and unparsable replies are shown as errors.
 */
package com.dorletec.generator.ui.promote

import app.core.AiRepository
import app.core.PromoteModels
import app.core.ResourceIds

/** Отправка запроса в AI и разбор ответа. */
internal class AiCaptionsGo(
    private val activity: ScreenshotStudioActivity,
    private val sys: String,
    private val user: String,
    private val dlg: PromoUi.Progress,
) : suspend () -> Unit {
    override suspend fun invoke() {
        when (val res = AiRepository.instance.request(activity, sys, user, 1500, activity.call)) {
            is AiRepository.AiResult.AiFailure -> {
                dlg.dismiss()
                activity.showAiError(res.error)
            }
            is AiRepository.AiResult.AiSuccess -> {
                dlg.dismiss()
                // A null result means the reply could not be turned into a listing, so the error
                // branch shows a parse failure instead of filling captions.
                val listing = PromoteModels.instance.parse(res.payload)
                if (listing != null) {
                    activity.fillCaptions(listing)
                    activity.toast(activity.getString(ResourceIds.captionsFilled))
                } else {
                    activity.showError(activity.getString(ResourceIds.captionsParseFailed))
                }
            }
        }
    }
}
