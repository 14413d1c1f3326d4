package app.core

/** Checklist updates the promote tools make after their jobs. */
object ChecklistModel {
    val instance: ChecklistModel get() = this

    /** The checklist's copy of the listing, stamped [now]. */
    fun withListing(c: Checklist, title: String, short: String, full: String, now: Long): Checklist =
        c.copy(title = title, shortDescription = short, fullDescription = full, updatedAt = now)
}
