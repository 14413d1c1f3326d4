package com.dorletec.generator.cloud

import android.app.Activity

/** Attaches this app instance to the signed-in cloud account: team presence reporting starts with it. */
object CloudInstance {
    @Volatile private var attached = false

    /** Registers [TeamPresenceTracker] with the application once per process. */
    fun attach(activity: Activity) = synchronized(this) {
        if (attached) return
        attached = true
        TeamPresenceTracker.register(activity.application)
    }
}
