package app.core

import android.content.Context
import app.core.bh8
import app.core.ec1
import app.core.lw2
import app.core.lx1
import app.core.mw2
import app.core.ob1
import app.core.v04
import app.core.zi0

abstract class TopicsProvider {
    abstract fun getTopics(request: lw2): v04<mw2>

    class SdkTopicsProvider(private val mTopicsManager: bh8) : TopicsProvider() {
        override fun getTopics(request: lw2): v04<mw2> =
            ob1.c(zi0.b(ec1.a(lx1.c())) { mTopicsManager.a(request) })
    }

    companion object {
        /**
         * Returns null when bh8.a.a yields nothing for this context; callers must handle the
         * missing provider.
         */
        @JvmStatic
        fun getInstance(context: Context): TopicsProvider? = bh8.a.a(context)?.let(::SdkTopicsProvider)
    }
}
