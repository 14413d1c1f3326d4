/*
 * Resource ids of the two custom push layouts, push_big for the expanded view and push_small for
 * the collapsed one, in a single object.
 */
package app.core

import com.dorletec.generator.R

/** Layouts and view ids of the custom push notification views (`push_big`, `push_small`). */
internal object PushLayoutIds {
    val bigLayout = R.layout.push_big
    val bigRoot = R.id.push_big_root
    val bigStripe = R.id.push_big_stripe
    val bigBadge = R.id.push_big_badge
    val bigBadgeBackground = R.id.push_big_badge_bg
    val bigBadgeText = R.id.push_big_badge_text
    val bigIcon = R.id.push_big_icon
    val bigTitle = R.id.push_big_title
    val bigBody = R.id.push_big_body
    val bigChronometer = R.id.push_big_chronometer
    val bigCountdownText = R.id.push_big_countdown_text
    /**
     * The expanded view has three image ids: one suffixed 128, one suffixed 96, and one with no
     * size suffix.
     */
    val bigImage128 = R.id.push_big_image_128
    val bigImage96 = R.id.push_big_image_96
    val bigImageDefault = R.id.push_big_image
    val bigButton = R.id.push_big_button
    val bigButtonBackground = R.id.push_big_button_bg
    val bigButtonText = R.id.push_big_button_text

    val smallLayout = R.layout.push_small
    val smallRoot = R.id.push_small_root
    val smallStripe = R.id.push_small_stripe
    val smallTitle = R.id.push_small_title
    val smallBody = R.id.push_small_body
    val smallChronometer = R.id.push_small_chronometer
    val smallButton = R.id.push_small_button
    val smallButtonBackground = R.id.push_small_button_bg
    val smallButtonText = R.id.push_small_button_text
    val smallIcon = R.id.push_small_icon
}
