package com.dorletec.generator

/** The splash loading indicators a generated app can show, in the order the builder's form lists them. */
object LoadingStyleCatalog {
    class Catalog(private val styles: List<String>) {
        /** Style names as the app's config.json stores them (`splashLoadingStyle`). */
        fun names(): List<String> = styles
    }

    val catalog = Catalog(listOf("spinner", "bar", "dots"))
}
