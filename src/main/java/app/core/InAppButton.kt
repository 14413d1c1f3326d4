package app.core

/** One button of a rich push or in-app message: its label and the link it opens ("" = the message's link). */
data class InAppButton(val label: String, val link: String = "") {
    /** The label under the name the `amp_btnN_text` keys use. */
    val text: String get() = label
}
