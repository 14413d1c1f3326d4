package app.core

/** Colour ids that the cloud screens read by name. */
object ColorRes {
    val background = R.color.background
    val screenBackground = R.color.screen_background
    val surface = R.color.surface
}
