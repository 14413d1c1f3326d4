package app.core

/**
 * Intro animations for the app name on a generated app's splash, and the name size (sp) that
 * ships with one. The settings spinner lists "no animation" first, then these names in order.
 */
object SplashAnimations {
    private val NAMES = listOf("fade", "slide_up", "zoom", "typewriter")

    /** Allowed name sizes, in sp. */
    val NAME_SIZE_RANGE = 14..64

    fun animationNames(): List<String> = NAMES

    /** The name when it is one of [animationNames] (case and blanks ignored), else null. */
    fun validAnimation(name: String?): String? = name?.trim()?.lowercase()?.takeIf { it in NAMES }

    /** Same check for the generated config: an unknown or blank name means no animation. */
    fun normalizeAnimation(name: String?): String? = validAnimation(name)

    /** A typed size inside [NAME_SIZE_RANGE], or null (automatic size). */
    fun validNameSize(sizeSp: Int?): Int? = sizeSp?.takeIf { it in NAME_SIZE_RANGE }

    /** The size to ship with an animation, as a number for the config JSON; null leaves it automatic. */
    fun sizeSpFor(sizeSp: Int?): Number? = validNameSize(sizeSp)
}
