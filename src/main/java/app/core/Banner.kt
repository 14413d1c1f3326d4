package app.core

/** A remote banner; one without a headline is not shown. */
data class Banner(
    val id: String,
    val headline: String,
    val sub: String,
    val cta: String,
    val link: String,
    val accent: String,
    val bg: String,
) {
    val isValid: Boolean get() = headline.isNotBlank()
}
