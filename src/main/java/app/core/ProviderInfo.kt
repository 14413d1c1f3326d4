package app.core

/** A model offered by a provider, as the model lists sort them: its name and its score. */
class ProviderInfo(private val name: String, private val score: Double) {
    fun name(): String = name
    fun score(): Double = score
}
