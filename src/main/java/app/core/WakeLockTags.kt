package app.core

import android.os.PowerManager
import java.util.WeakHashMap

/** Строковая метка для каждого удерживаемого wake-lock. */
internal object WakeLockTags {
    /**
     * Keys are weak, so a tag disappears once its wake lock is collected. Access is
     * unsynchronized.
     */
    val tags = WeakHashMap<PowerManager.WakeLock, String>()
}
