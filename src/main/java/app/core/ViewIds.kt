package app.core

/** View ids that screens look up by name. */
object ViewIds {
    /** The builder's "saved APK" summary line (MainActivity's finish step). */
    val savedSummary = R.id.saved_summary
}
