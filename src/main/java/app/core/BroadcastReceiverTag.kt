package app.core

import app.core.i64

object BroadcastReceiverTag {
    /**
     * Computed by i64.i once, when the object is first accessed.
     */
    val TAG: String = i64.i("BrdcstRcvrCnstrntTrckr")
}
