package app.core

/** The animations a generated app's splash screen can play on the app name. */
object SplashAnimations {
    private val NAMES = listOf("drain", "fade", "rise", "typewriter")

    /** Smallest and largest name size, in sp. */
    private val NAME_SIZE_RANGE = 14..64

    fun animationNames(): List<String> = NAMES

    /** [name] when it is a known animation, else null. */
    fun validAnimation(name: String?): String? = name?.takeIf { it in NAMES }

    /** [sp] when it lies in 14..64, else null. */
    fun validNameSize(sp: Int?): Int? = sp?.takeIf { it in NAME_SIZE_RANGE }

    /** The animation to write into a generated app's config: a known name (trimmed, lower case) or null. */
    fun normalizeAnimation(name: String?): String? = validAnimation(name?.trim()?.lowercase())

    /** The name size to write, or null for the app's automatic size. */
    fun sizeSpFor(sp: Int?): Float? = validNameSize(sp)?.toFloat()
}
