package app.core

/** A metrics instrument a callback reports on: what it measures and the extra data it carries. */
interface Instrument {
    val descriptor: InstrumentDescriptor
    val extraData: List<Any>
}

/** Names a metrics instrument: its name, description and unit. */
data class InstrumentDescriptor(val name: String, val description: String, val unit: String)
