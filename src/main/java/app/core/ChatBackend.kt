package app.core

import android.content.Context
import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest as ChatRequest
import androidx.privacysandbox.ads.adservices.topics.GetTopicsResponse as ChatResponse

abstract class ChatBackend {
    abstract suspend fun send(request: ChatRequest): ChatResponse

    companion object {
        @JvmStatic
        fun create(context: Context): ChatBackend? {
            val sdk = SdkVersion
            return when {
                sdk.version() >= 5 -> TopicsRequestFactory(context)
                sdk.version() == 4 -> LegacyChatBackend(context)
                else -> null
            }
        }
    }
}
