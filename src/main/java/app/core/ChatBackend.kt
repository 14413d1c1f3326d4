/*
 * Declares a backend that turns a topics request into a response, and picks an implementation by
 * SDK version.
 */
package app.core

import android.content.Context
import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest
import androidx.privacysandbox.ads.adservices.topics.GetTopicsResponse

abstract class ChatBackend {
    abstract suspend fun send(request: GetTopicsRequest): GetTopicsResponse

    companion object {
        @JvmStatic
        fun create(context: Context): ChatBackend? {
            val sdk = SdkVersion
            // Version 5 or higher, exactly 4, otherwise null.
            return when {
                sdk.version() >= 5 -> TopicsRequestFactory(context)
                sdk.version() == 4 -> LegacyChatBackend(context)
                else -> null
            }
        }
    }
}
