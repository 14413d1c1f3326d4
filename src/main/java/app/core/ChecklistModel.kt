package app.core

/** Checklist updates the promote tools make after their jobs. */
object ChecklistModel {
    val instance: ChecklistModel get() = this

    /** The checklist's copy of the listing, stamped [now]. */
    fun withListing(c: Checklist, title: String, short: String, full: String, now: Long): Checklist =
        c.copy(title = title, shortDescription = short, fullDescription = full, updatedAt = now)

    /** [count] screenshots were exported for [spec]. */
    fun withCount(c: Checklist, spec: DeviceSpec.CanvasSpec, count: Int, now: Long): Checklist =
        c.copy(screenshots = c.screenshots + (spec.id to count), updatedAt = now)

    /** A feature graphic of [w]×[h] was exported: recorded as "WxH", or "" when it has alpha (Play rejects it). */
    fun recordFeatureGraphic(c: Checklist, w: Int, h: Int, alpha: Boolean, now: Long): Checklist =
        c.copy(featureGraphic = if (alpha) "" else "${w}x$h", updatedAt = now)
}
