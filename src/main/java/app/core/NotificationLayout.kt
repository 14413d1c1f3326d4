package app.core

/**
 * Line and image budgets of the custom notification views. The expanded view has a fixed height,
 * so a larger font scale, an image band, a badge or a promo button leave fewer lines for text.
 */
object NotificationLayout {

    class Resolved(val titleMaxLines: Int, val bodyMaxLines: Int, val imageHeight: Int)

    /** Font scales above this count as large text. */
    private const val LARGE_FONT = 1.15f

    fun resolve(
        style: String,
        fontScale: Float,
        hasBody: Boolean,
        hasImage: Boolean,
        hasBadge: Boolean,
        isPromo: Boolean,
    ): Resolved {
        val large = fontScale > LARGE_FONT
        // The image band: the image style gets the tall band unless large text needs the room.
        val imageHeight = when {
            !hasImage -> 0
            style == "image" && !large -> 128
            else -> 96
        }
        val titleMaxLines = if (hasBody) (if (large) 1 else 2) else (if (large) 2 else 3)
        var body = if (hasBody) 4 else 0
        if (body > 0) {
            if (imageHeight > 0) body -= 2
            if (hasBadge) body -= 1
            if (isPromo) body -= 1
            if (large) body -= 1
            body = body.coerceAtLeast(1)
        }
        return Resolved(titleMaxLines, body, imageHeight)
    }

    /** The collapsed view shows the body unless a banner's padding and large text leave no room for it. */
    fun showsCollapsedBody(fontScale: Float, isBanner: Boolean): Boolean =
        !(isBanner && fontScale > LARGE_FONT)
}
