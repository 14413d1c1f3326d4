package app.core

/** A resource that can be released. */
interface Disposable {
    /** Releases the resource. */
    fun dispose()
}
