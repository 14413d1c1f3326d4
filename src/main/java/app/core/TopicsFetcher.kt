/*
 * Adapts the platform TopicsManager to the androidx topics request and response types behind a
 * suspending send. send builds a platform request, suspends until the manager reports back, then
 * copies each topic into the androidx form.
 */
package app.core

import android.adservices.topics.GetTopicsRequest
import android.adservices.topics.GetTopicsResponse
import android.adservices.topics.TopicsManager
import kotlinx.coroutines.suspendCancellableCoroutine
import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest as TopicsRequest
import androidx.privacysandbox.ads.adservices.topics.GetTopicsResponse as TopicsResponse
import androidx.privacysandbox.ads.adservices.topics.Topic

open class TopicsFetcher(private val mTopicsManager: TopicsManager) : ChatBackend() {
    /**
     * The three steps must run in this order, since each one takes the previous step's output.
     */
    override suspend fun send(request: TopicsRequest): TopicsResponse {
        val topicsRequest = buildRequest(request)
        val response = awaitTopics(topicsRequest)
        return mapResponse(response)
    }

    /**
     * Only the ads SDK name is carried over; subclasses may override this to set more.
     */
    open fun buildRequest(request: TopicsRequest): GetTopicsRequest {
        return GetTopicsRequest.Builder()
            .setAdsSdkName(request.adsSdkName)
            .build()
    }

    fun mapResponse(response: GetTopicsResponse): TopicsResponse {
        // Each field is copied one to one; an empty topic list gives an empty response.
        val topics = response.topics.map { topic ->
            Topic(
                taxonomyVersion = topic.taxonomyVersion,
                modelVersion = topic.modelVersion,
                topicId = topic.topicId
            )
        }
        return TopicsResponse(topics)
    }

    suspend fun awaitTopics(request: GetTopicsRequest): GetTopicsResponse {
        // Runnable::run runs the callback on whatever thread the manager uses, with no executor
        // hop; the receiver built from the continuation resumes this coroutine.
        return suspendCancellableCoroutine { continuation ->
            mTopicsManager.getTopics(request, Runnable::run, continuation.toOutcomeReceiver())
        }
    }
}
