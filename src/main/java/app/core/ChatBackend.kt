package app.core

import android.content.Context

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
