package app.core

/**
 * JvmField exposes callingAppInfo to Java as a plain field, with no getter.
 */
class CallingAppHolder(
    @JvmField
    val callingAppInfo: CallingAppInfo
)
