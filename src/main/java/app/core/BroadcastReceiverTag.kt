/*
 * Holds one WorkManager log tag, built with Logger's prefix helper.
 */
package app.core

import androidx.work.Logger

object BroadcastReceiverTag {
    val TAG: String = Logger.tagWithPrefix("BrdcstRcvrCnstrntTrckr")
}
