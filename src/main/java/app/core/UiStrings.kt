package app.core

/** String ids the service-account key picker reads by constant name. */
object UiStrings {
    val S_PICK_VERTEX_KEY_EMPTY = R.string.pick_vertex_key_empty
    val S_VERTEX_KEY_LOADED = R.string.vertex_key_loaded
}
