package app.core

/** Drawable ids that screens read by name. */
object DrawableRes {
    val appLogo: Int = R.drawable.ic_app_logo
    val ic_back: Int = R.drawable.ic_back
    val backArrow: Int = R.drawable.ic_back
    val playIcon: Int = R.drawable.ic_play
}
