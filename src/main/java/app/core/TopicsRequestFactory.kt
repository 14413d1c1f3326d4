package app.core

import android.adservices.topics.GetTopicsRequest
import android.adservices.topics.TopicsManager
import android.content.Context
import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest as TopicsRequest

/** Topics backend for AdServices extension 5 and later: also passes whether to record the observation. */
class TopicsRequestFactory(context: Context) :
    TopicsFetcher(context.getSystemService(TopicsManager::class.java)) {
    override fun buildRequest(request: TopicsRequest): GetTopicsRequest =
        GetTopicsRequest.Builder()
            .setAdsSdkName(request.adsSdkName)
            .setShouldRecordObservation(request.shouldRecordObservation)
            .build()
}
