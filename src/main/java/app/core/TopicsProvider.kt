/*
 * Adapts a ChatBackend into a topics source that answers with a ListenableFuture.
 * SdkTopicsProvider runs each request in a new coroutine on the main dispatcher and converts the
 * Deferred result to a future. getInstance wraps whatever ChatBackend.create returns.
 */
package app.core

import android.content.Context
import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest
import androidx.privacysandbox.ads.adservices.topics.GetTopicsResponse
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.guava.asListenableFuture

abstract class TopicsProvider {
    abstract fun getTopics(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse>

    class SdkTopicsProvider(private val mTopicsManager: ChatBackend) : TopicsProvider() {
        // Each call starts its own scope; cancelling the returned future cancels that coroutine.
        override fun getTopics(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse> =
            CoroutineScope(Dispatchers.Main).async { mTopicsManager.send(request) }.asListenableFuture()
    }

    companion object {
        /**
         * Returns null when ChatBackend.create yields nothing for this context; callers must handle the
         * missing provider.
         */
        @JvmStatic
        fun getInstance(context: Context): TopicsProvider? = ChatBackend.create(context)?.let(::SdkTopicsProvider)
    }
}
