package app.core

/** Drawable ids that screens read by name. */
object DrawableRes {
    val appLogo: Int = R.drawable.ic_app_logo
    val ic_back: Int = R.drawable.ic_back
    val backArrow: Int = R.drawable.ic_back
    val playIcon: Int = R.drawable.ic_play
    val REDDIT: Int = R.drawable.ic_growth_reddit
    val YOUTUBE: Int = R.drawable.ic_growth_youtube
    val INSTAGRAM: Int = R.drawable.ic_growth_instagram
    val TIKTOK: Int = R.drawable.ic_growth_tiktok
    val THREADS: Int = R.drawable.ic_growth_threads
    val X: Int = R.drawable.ic_growth_x
    val QUORA: Int = R.drawable.ic_growth_quora
}
