/*
 * Wraps a CallingAppInfo, exposed to Java as a plain field.
 */
package app.core
import androidx.credentials.provider.CallingAppInfo

class CallingAppHolder(
    @JvmField
    val callingAppInfo: CallingAppInfo
)
