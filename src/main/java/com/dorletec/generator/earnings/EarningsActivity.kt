package com.dorletec.generator.earnings

import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dorletec.generator.R
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Components
import com.dorletec.generator.ui.design.Radius
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens
import com.dorletec.generator.ui.design.dp
import kotlinx.coroutines.launch

/**
 * The earnings screen, which the widgets open on a tap. Not connected, it connects the AdMob
 * account: Google's consent through [EarningsAuth.start], the account email from
 * [EarningsApi.email], then [EarningsStore.setAdMobConnected] and a first refresh. Connected, it
 * shows the stored snapshot: today, yesterday and the month to date, the daily chart the widgets
 * draw, and each app's earnings. Refresh fetches a new snapshot; Disconnect revokes the token and
 * drops the stored connection (the hourly worker then cancels itself on its next run).
 */
class EarningsActivity : AppCompatActivity() {

    private lateinit var content: LinearLayout
    private lateinit var status: TextView

    private val consent = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        val token = try {
            EarningsAuth.tokenFromConsent(this, result.data)
        } catch (e: Exception) {
            showStatus(getString(R.string.earn_consent_cancelled))
            return@registerForActivityResult
        }
        finishConnect(token)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this).apply {
            AppType.apply(this, AppType.Role.Caption, Tokens.onSurfaceVariant(this@EarningsActivity))
            setPadding(0, Space.sm, 0, Space.sm)
        }
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Space.lg, 0, Space.lg, Space.lg)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Tokens.background(this@EarningsActivity))
            addView(Components.topBar(this@EarningsActivity, getString(R.string.earn_title)) { finish() })
            addView(ScrollView(this@EarningsActivity).apply { addView(content) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        render()
    }

    /** Google's consent first; a token handed back at once skips the consent sheet. */
    private fun connect() {
        showStatus(getString(R.string.earn_connecting))
        lifecycleScope.launch {
            try {
                when (val start = EarningsAuth.start(this@EarningsActivity, EarningsAuth.Grant.ADMOB)) {
                    is EarningsAuth.Start.Token -> finishConnect(start.accessToken)
                    is EarningsAuth.Start.Consent ->
                        consent.launch(IntentSenderRequest.Builder(start.intentSender).build())
                }
            } catch (e: Exception) {
                showStatus(getString(R.string.earn_connect_failed, e.message ?: e.javaClass.simpleName))
            }
        }
    }

    /** Stores the account behind [token] as connected, schedules the hourly refresh and loads. */
    private fun finishConnect(token: String) {
        lifecycleScope.launch {
            try {
                EarningsStore.setAdMobConnected(this@EarningsActivity, EarningsApi.email(token))
            } catch (e: Exception) {
                showStatus(getString(R.string.earn_connect_failed, e.message ?: e.javaClass.simpleName))
                return@launch
            }
            EarningsRefreshWorker.schedule(this@EarningsActivity)
            refresh()
        }
    }

    private suspend fun refresh() {
        showStatus(getString(R.string.earn_refreshing))
        EarningsRepository.refresh(this)
        render()
    }

    private fun disconnect() {
        lifecycleScope.launch {
            // The token is revoked when one can still be had; the stored connection goes either way.
            try {
                EarningsApi.revoke(EarningsAuth.silentToken(this@EarningsActivity, EarningsAuth.Grant.ADMOB))
            } catch (_: Exception) {
            }
            EarningsStore.disconnectAdMob(this@EarningsActivity)
            EarningsWidgets.updateAll(this@EarningsActivity)
            render()
        }
    }

    private fun showStatus(text: String) {
        status.text = text
    }

    private fun render() {
        content.removeAllViews()
        status.text = ""
        if (!EarningsStore.adMobConnected(this)) {
            content.addView(text(getString(R.string.earn_connect_intro), AppType.Role.Body))
            content.addView(action(R.string.earn_connect, "earn_connect") { connect() })
            content.addView(status)
            return
        }
        content.addView(text(getString(R.string.earn_connected_as,
            EarningsStore.connectedEmail(this, EarningsAuth.Grant.ADMOB).orEmpty()), AppType.Role.Caption))
        if (EarningsStore.needsConsent(this, EarningsAuth.Grant.ADMOB)) {
            content.addView(text(getString(R.string.earn_needs_consent), AppType.Role.Body, Tokens.warning(this)))
            content.addView(action(R.string.earn_allow_access, "earn_allow") { connect() })
        }
        EarningsStore.adMobError(this)?.let { error ->
            content.addView(text(errorText(error), AppType.Role.Body, Tokens.error(this)).apply { tag = "earn_error" })
        }
        content.addView(status)
        val snap = EarningsStore.adMob(this)
        if (snap == null) {
            content.addView(text(getString(R.string.earn_no_data), AppType.Role.Body))
        } else {
            showSnapshot(snap)
        }
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(action(R.string.earn_refresh, "earn_refresh") { lifecycleScope.launch { refresh() } },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = Space.sm })
        buttons.addView(action(R.string.earn_disconnect, "earn_disconnect", Components.ButtonStyle.Outline) { disconnect() },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        content.addView(buttons)
    }

    private fun showSnapshot(snap: AdMobSnapshot) {
        val updated = DateUtils.getRelativeTimeSpanString(snap.fetchedAtMillis, System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
        content.addView(text(getString(R.string.earn_updated, updated), AppType.Role.Caption))

        val totals = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, Space.sm, 0, Space.sm)
        }
        listOf(
            Triple(R.string.earn_stat_today, snap.today, "earn_today"),
            Triple(R.string.earn_stat_yesterday, snap.yesterday, "earn_yesterday"),
            Triple(R.string.earn_stat_month, snap.month, "earn_month"),
        ).forEachIndexed { i, (label, metrics, tag) ->
            totals.addView(totalCard(getString(label), EarningsFormat.money(metrics.earningsMicros, snap.currency), tag),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    if (i < 2) marginEnd = Space.sm
                })
        }
        content.addView(totals)

        // The same curve the widgets draw, over the account's daily earnings.
        val density = resources.displayMetrics.density
        val chartW = resources.displayMetrics.widthPixels - 2 * Space.lg
        content.addView(ImageView(this).apply {
            tag = "earn_chart"
            setImageBitmap(EarningsArt.curve(snap.daily.map { it.earningsMicros }, chartW, dp(120),
                Tokens.primary(this@EarningsActivity), density))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120)))

        if (snap.apps.isNotEmpty()) content.addView(Components.sectionHeader(this, getString(R.string.earn_by_app)))
        for (app in snap.apps) {
            content.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                tag = "earn_app_${app.appId}"
                setPadding(0, Space.xs, 0, Space.xs)
                addView(text(app.name, AppType.Role.TitleS))
                addView(text(getString(R.string.earn_app_row,
                    EarningsFormat.money(app.today.earningsMicros, snap.currency),
                    EarningsFormat.money(app.month.earningsMicros, snap.currency)), AppType.Role.Caption))
            })
        }
    }

    private fun totalCard(label: String, value: String, valueTag: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(Space.sm, Space.md, Space.sm, Space.md)
        background = Components.surface(this@EarningsActivity, Tokens.surface(this@EarningsActivity), Radius.md,
            Tokens.outlineSubtle(this@EarningsActivity))
        addView(text(EarningsFormat.caps(label), AppType.Role.Caption))
        addView(text(value, AppType.Role.TitleM).apply { tag = valueTag })
    }

    private fun errorText(error: String): String = when (error) {
        EarningsRepository.OFFLINE -> getString(R.string.earn_error_offline)
        EarningsRepository.NO_ADMOB_ACCOUNT -> getString(R.string.earn_error_no_account)
        else -> getString(R.string.earn_error, error)
    }

    private fun text(s: String, role: AppType.Role, color: Int = Tokens.onSurface(this)) = TextView(this).apply {
        text = s
        AppType.apply(this, role, color)
        setPadding(0, Space.xs, 0, Space.xs)
    }

    private fun action(
        label: Int,
        tag: String,
        style: Components.ButtonStyle = Components.ButtonStyle.Primary,
        onClick: () -> Unit,
    ) = Components.button(this, getString(label), style).apply {
        this.tag = tag
        setOnClickListener { onClick() }
    }
}
