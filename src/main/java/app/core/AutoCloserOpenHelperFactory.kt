package app.core

/**
 * Factory that wraps each open helper created by [delegate] in an
 * [AutoClosingOpenHelper] sharing [autoCloser].
 */
class AutoCloserOpenHelperFactory(
    private val delegate: OpenHelper.Factory,
    private val autoCloser: AutoCloser,
) : OpenHelper.Factory {

    override fun create(configuration: OpenHelper.Configuration): AutoClosingOpenHelper =
        AutoClosingOpenHelper(
            delegate = delegate.create(configuration),
            autoCloser = autoCloser,
        )
}
