package app.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.dorletec.generator.data.LocalStorageManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The diamond wallet on this device: the [RewardsStore] client for the backend's `/diamonds`
 * routes (at [ApiConfig.getBaseUrl]), the last known balance and state, the local event log and
 * the listeners that redraw balance chips.
 */
object DiamondCounter {
    private const val PREFS = "diamond_wallet"
    private const val KEY_BALANCE = "balance"
    private const val KEY_FREE = "free_balance"
    private const val KEY_FREE_EXPIRES = "free_expires_at"
    private const val KEY_EARNED_TODAY = "earned_today"
    private const val KEY_EARN_CAP = "earn_cap"
    private const val KEY_LOG = "log"
    private const val KEY_REFUNDED = "refunded_tx"
    private const val LOG_MAX = 50

    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    @Volatile private var job: Job? = null

    fun getPrefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun transport(): RewardsStore.Transport = RewardsStore.HttpTransport(ApiConfig.getBaseUrl())

    fun deviceId(context: Context): String = DeviceIdentity.getOrCreateDeviceId(context)

    fun getClient(context: Context): RewardsStore = RewardsStore(deviceId(context), transport())

    fun addListener(listener: () -> Unit) { listeners.add(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }

    /** The state fetch still running, if any. */
    fun currentJob(): Job? = job?.takeIf { it.isActive }

    /** The last known balance, or null before the first answer. */
    fun currentBalance(context: Context): Int? =
        getPrefs(context).let { if (it.contains(KEY_BALANCE)) it.getInt(KEY_BALANCE, 0) else null }

    fun balance(context: Context): Int? = currentBalance(context)

    /** The last known free diamonds, or null when none were reported. */
    fun freeBalance(context: Context): BalanceBreakdown? {
        val p = getPrefs(context)
        if (!p.contains(KEY_FREE)) return null
        val free = p.getInt(KEY_FREE, 0)
        return BalanceBreakdown((p.getInt(KEY_BALANCE, 0) - free).coerceAtLeast(0), free, p.getLong(KEY_FREE_EXPIRES, 0L))
    }

    /** A paid plan removes ads and the diamond wallet with them. */
    fun isPurchased(context: Context): Boolean = LocalStorageManager(context).isAdFree()

    /** Nothing is left to do before the unlock. */
    fun isUnlocked(remaining: Int): Boolean = remaining <= 0

    /** Rewarded plays left today before the earn cap. */
    fun remainingPlays(context: Context): Int {
        val p = getPrefs(context)
        return (p.getInt(KEY_EARN_CAP, 10) - p.getInt(KEY_EARNED_TODAY, 0)).coerceAtLeast(0)
    }

    /** Stores a balance the server reported, tells the listeners and shows [message] if any. */
    fun showResult(context: Context, coins: Int, free: BalanceBreakdown? = null, message: String? = null) {
        getPrefs(context).edit().putInt(KEY_BALANCE, coins).apply {
            if (free != null) putInt(KEY_FREE, free.free).putLong(KEY_FREE_EXPIRES, free.expiresAt)
        }.apply()
        notifyListeners()
        if (!message.isNullOrBlank()) {
            val app = context.applicationContext
            Handler(Looper.getMainLooper()).post { Toast.makeText(app, message, Toast.LENGTH_SHORT).show() }
        }
    }

    /** Stores the wallet state the daily fetch returned. */
    fun saveState(context: Context, coins: Int, freeRemaining: Int, earnedToday: Int, message: String?) {
        getPrefs(context).edit()
            .putInt(KEY_BALANCE, coins)
            .putInt(KEY_FREE, freeRemaining)
            .putInt(KEY_EARNED_TODAY, earnedToday)
            .apply()
        notifyListeners()
        if (!message.isNullOrBlank()) showResult(context, coins, null, message)
    }

    fun recordEvent(context: Context, entry: LogEntry) {
        val p = getPrefs(context)
        synchronized(this) {
            val old = runCatching { JSONArray(p.getString(KEY_LOG, "[]")) }.getOrDefault(JSONArray())
            val next = JSONArray().put(JSONObject().put("type", entry.type).put("key", entry.key ?: JSONObject.NULL).put("time", entry.time))
            for (i in 0 until minOf(old.length(), LOG_MAX - 1)) next.put(old.get(i))
            p.edit().putString(KEY_LOG, next.toString()).apply()
        }
    }

    /** The wallet events on this device, newest first. */
    fun recentTransactions(context: Context): List<LogEntry> {
        val arr = runCatching { JSONArray(getPrefs(context).getString(KEY_LOG, "[]")) }.getOrDefault(JSONArray())
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            LogEntry(o.optString("type"), if (o.isNull("key")) null else o.optString("key"), o.optLong("time"))
        }
    }

    /** Fetches the wallet state and stores it; null when the fetch fails. */
    suspend fun fetchDetails(context: Context): DiamondState? = coroutineScope {
        val d = async(Dispatchers.IO) { runCatching { getClient(context).fetchState() }.getOrNull() }
        job = d
        val state = d.await() ?: return@coroutineScope null
        getPrefs(context).edit().putInt(KEY_EARN_CAP, state.earnCap).apply()
        saveState(context, state.coins(), state.freeRemaining(), state.coinsSpent(), state.message())
        state
    }

    /** Refunds [txId] once: a transaction already refunded on this device is not sent again. */
    suspend fun refundOnce(context: Context, txId: String, scope: String, why: String?) {
        val p = getPrefs(context)
        synchronized(this) {
            val done = p.getStringSet(KEY_REFUNDED, emptySet()).orEmpty()
            if (txId in done) return
            p.edit().putStringSet(KEY_REFUNDED, done + txId).apply()
        }
        withContext(Dispatchers.IO) { refundCoins(context, scope, txId, why ?: scope) }
    }

    /** The text a failed build shows. */
    fun errorInfo(e: Throwable): String = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName

    /** The text a failed remote update shows: [detail] and the error's own text. */
    fun remoteUpdateInfo(e: Throwable, detail: String): String = "$detail: ${errorInfo(e)}"

    private fun notifyListeners() {
        val main = Looper.getMainLooper()
        val run = Runnable { for (l in listeners) l() }
        if (Looper.myLooper() == main) run.run() else Handler(main).post(run)
    }
}
