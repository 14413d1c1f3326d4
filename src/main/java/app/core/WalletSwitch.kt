package app.core

import android.content.Context

/** Whether AI credits follow the cloud wallet (on) or stay with this phone's own id (off). */
object WalletSwitch {
    private const val PREFS = "appmint_wallet_switch"
    private const val KEY = "on"

    fun isOn(ctx: Context): Boolean =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true)

}
