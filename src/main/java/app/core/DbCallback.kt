package app.core

interface DbCallback {
    /**
     * Defaults to a no-op, so implementers override it only when they need it.
     */
    fun onConfigure(db: Database) {}
}
