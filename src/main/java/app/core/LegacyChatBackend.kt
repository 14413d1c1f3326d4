package app.core

import android.adservices.topics.TopicsManager
import android.content.Context

/** Topics backend for AdServices extension 4: the request carries only the SDK name. */
class LegacyChatBackend(context: Context) :
    TopicsFetcher(context.getSystemService(TopicsManager::class.java))
