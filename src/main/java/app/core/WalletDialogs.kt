/*
 * Builds the balance dialog and a compact balance pill entirely in code, reading balance, purchase
 * and history data from DiamondCounter. showBalanceDialog assembles a scrollable view tree and
 * fills it at once from local values through populateBalanceDetails. refreshDialogAsync then
 * fetches details on the activity's lifecycleScope and refills the same views if the dialog is
 * still showing. createBalanceButton makes a pill that re-reads the balance each time it is
 * attached to a window and opens the dialog on click. Dismissing the dialog updates the pill's
 * text and calls the caller's onChanged.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorletec.generator.ui.PricingActivity
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Components
import com.dorletec.generator.ui.design.Radius
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope

internal object WalletDialogs {

    /**
     * Keeps an action subscribed to DiamondCounter only while a view is attached to a window. The
     * same action instance is passed to both addListener and removeListener, so removal matches
     * the earlier registration.
     */
    internal class AttachStateListener(
        private val action: () -> Unit,
    ) : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
            DiamondCounter.addListener(action)
            // Runs once on attach so the view catches up on changes made while it was detached and
            // not subscribed.
            action()
        }

        override fun onViewDetachedFromWindow(view: View) {
            DiamondCounter.removeListener(action)
        }
    }

    /** Диалог «Баланс»: текущий баланс, кнопки действий, способы получения и история операций. */
    fun showBalanceDialog(activity: Activity, onClosed: (() -> Unit)?) {
        // Showing a dialog on a finishing or destroyed activity can throw, so nothing is built in
        // that case.
        if (activity.isFinishing || activity.isDestroyed) return
        val pad = Space.xl
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, Space.sm, pad, Space.sm)
        }
        val balance = TextView(activity).apply {
            AppType.apply(this, AppType.Role.Display, Tokens.onSurface(activity))
            gravity = Gravity.CENTER
        }
        val subtitle = TextView(activity).apply {
            AppType.apply(this, AppType.Role.Caption, Tokens.onSurfaceVariant(activity))
            gravity = Gravity.CENTER
            setPadding(0, Space.xs, 0, Space.md)
        }
        root.addView(balance)
        root.addView(subtitle)
        val buy = Components.button(
            activity,
            activity.getString(ResourceIds.purchaseButton),
        ).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = Space.md }
        }
        // The buy button is still added when hidden, because the click wiring after show() refers
        // to it.
        if (DiamondCounter.isPurchased(activity)) buy.visibility = View.GONE
        root.addView(buy)
        // Unlike the buy button, the pricing button is left out of the tree entirely once a
        // purchase exists.
        if (!DiamondCounter.isPurchased(activity)) {
            root.addView(
                Components.button(
                    activity,
                    activity.getString(ResourceIds.pricingButton),
                    Components.ButtonStyle.Outline,
                ).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { bottomMargin = Space.md }
                    setOnClickListener { openPricing(activity, it) }
                },
            )
        }
        root.addView(Components.sectionHeader(activity, activity.getString(ResourceIds.walletHeader)))
        root.addView(createWalletPanel(activity))
        root.addView(Components.sectionHeader(activity, activity.getString(ResourceIds.historyHeader)))
        val history = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }
        root.addView(history)

        // The first fill uses local data only, with a null state, so the dialog opens with content
        // before any fetch completes.
        populateBalanceDetails(activity, balance, subtitle, history, null)
        val dialog = AlertDialog.Builder(activity, ThemeRes.dialogTheme)
            .setTitle(activity.getString(ResourceIds.balanceTitle))
            .setView(ScrollView(activity).apply { addView(root) })
            .setPositiveButton(activity.getString(ResourceIds.closeButton), null)
            .setOnDismissListener { onClosed?.invoke() }
            .show()
        // Set after show() so the callback can check the dialog. Disabling the button blocks
        // repeated purchase starts until the callback re-enables it. Views are refilled only while
        // the dialog is still on screen.
        buy.setOnClickListener {
            buy.isEnabled = false
            AdGate.PushSendGate.purchase(activity) { result ->
                buy.isEnabled = true
                if (dialog.isShowing) {
                    populateBalanceDetails(activity, balance, subtitle, history, null)
                    refreshDialogAsync(activity, dialog, balance, subtitle, history)
                }
            }
        }
        // Starts the background refresh that may later overwrite the first fill with fetched
        // state.
        refreshDialogAsync(activity, dialog, balance, subtitle, history)
    }

    private fun openPricing(activity: Activity, view: View) {
        activity.startActivity(
            Intent(activity, PricingActivity::class.java),
        )
    }

    /**
     * Built once per dialog. The remaining-plays text is read here and is not updated by later
     * populateBalanceDetails calls.
     */
    private fun createWalletPanel(activity: Activity): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, 0, 0, Space.md)
        val free = createSectionCard(
            activity,
            activity.getString(ResourceIds.freeSectionTitle),
        )
        free.addView(
            createInfoRow(
                activity,
                "🎁",
                activity.getString(ResourceIds.giftTitle),
                activity.getString(ResourceIds.giftSubtitle),
            ),
        )
        free.addView(
            createInfoRow(
                activity,
                "▶️",
                activity.getString(ResourceIds.playTitle),
                DiamondCounter.remainingPlays(activity).let {
                    // When remainingPlays counts as unlocked, the unlocked text is shown;
                    // otherwise the count is formatted into the remaining-plays string.
                    if (DiamondCounter.isUnlocked(it)) {
                        activity.getString(ResourceIds.playUnlocked)
                    } else {
                        activity.getString(ResourceIds.playRemaining, it)
                    }
                },
            ),
        )
        addView(free)
        val paid = createSectionCard(
            activity,
            activity.getString(ResourceIds.paidSectionTitle),
        )
        val paidActions = FlowLayout(activity, Space.sm)
        // A fixed set of action keys, each shown as a pill-shaped chip with the label labelFor
        // returns. FlowLayout wraps the chips onto as many rows as the width requires.
        for (key in listOf("build", "update", "remote_update", "push_send", "inapp_save", "ai_export", "ai_answer")) {
            paidActions.addView(
                TextView(activity).apply {
                    text = AdGate.PushSendGate.labelFor(activity, key)
                    AppType.apply(this, AppType.Role.Label, Tokens.onSurface(activity))
                    setPadding(Space.md, Space.xs, Space.md, Space.xs)
                    background = GradientDrawable().apply {
                        setColor(Tokens.surface(activity))
                        cornerRadius = Radius.pill
                    }
                },
            )
        }
        paid.addView(paidActions)
        addView(paid)
        addView(
            TextView(activity).apply {
                text = "✓  ${activity.getString(ResourceIds.checkNote)}"
                AppType.apply(this, AppType.Role.Caption, Tokens.onSurfaceVariant(activity))
                setPadding(0, 0, 0, Space.xs)
            },
        )
        // The starred note is shown only to users without a purchase.
        if (!DiamondCounter.isPurchased(activity)) {
            addView(
                TextView(activity).apply {
                    text = "★  ${activity.getString(ResourceIds.starNote)}"
                    AppType.apply(this, AppType.Role.Caption, Tokens.primary(activity))
                },
            )
        }
    }

    /** Раскладывает дочерние view по строкам с переносом, с учётом RTL. */
    private class FlowLayout(
        context: Context,
        private val gapPx: Int,
    ) : ViewGroup(context) {
        /**
         * Measures each child at most as wide as the content area, with an unspecified height,
         * since a spec of 0 is UNSPECIFIED. It applies the same row-break rule as onLayout so the
         * height covers every row. The reported width is always the spec's size, and with no
         * children the height is just the padding.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
            var rowWidth = 0
            var rowHeight = 0
            var totalHeight = 0
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                child.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), 0)
                // A child starts a new row only if the current row already holds something.
                // Because rowWidth includes the trailing gap, the test counts the gap before the
                // child. For example, with width 300, gap 8 and three 120px chips, rowWidth goes
                // 0, 128, 256, and the third chip wraps because 256 + 120 > 300.
                if (rowWidth > 0 && rowWidth + child.measuredWidth > availableWidth) {
                    totalHeight += rowHeight + gapPx
                    rowWidth = 0
                    rowHeight = 0
                }
                rowWidth += child.measuredWidth + gapPx
                rowHeight = maxOf(rowHeight, child.measuredHeight)
            }
            // The height is the finished rows plus their gaps, plus the last row's height, plus
            // vertical padding.
            setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                totalHeight + rowHeight + paddingTop + paddingBottom,
            )
        }

        /**
         * Repeats onMeasure's break rule against the actual content width, so the rows land where
         * the measured height expects them.
         */
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            val contentWidth = right - left - paddingLeft - paddingRight
            val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
            var rowWidth = 0
            var rowHeight = 0
            var y = paddingTop
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                if (rowWidth > 0 && rowWidth + child.measuredWidth > contentWidth) {
                    y += rowHeight + gapPx
                    rowWidth = 0
                    rowHeight = 0
                }
                // In RTL each row is filled from the right edge inward. For example, with width
                // 300, no padding, rowWidth 128 and a 120px child, x is 300 - 128 - 120 = 52.
                val x = if (rtl) right - left - paddingRight - rowWidth - child.measuredWidth else paddingLeft + rowWidth
                child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
                rowWidth += child.measuredWidth + gapPx
                rowHeight = maxOf(rowHeight, child.measuredHeight)
            }
        }
    }

    /**
     * Returns a rounded card with its bold title already added; callers append their rows below
     * it.
     */
    private fun createSectionCard(activity: Activity, title: String) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = Components.surface(activity, Tokens.surfaceVariant(activity), Radius.md)
        setPadding(Space.lg, Space.md, Space.lg, Space.md)
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = Space.md }
        addView(
            TextView(activity).apply {
                text = title
                AppType.apply(this, AppType.Role.BodyStrong, Tokens.onSurface(activity))
                setPadding(0, 0, 0, Space.sm)
            },
        )
    }

    /**
     * Lays out an icon column 2 × Space.xl wide, then a column of label and value that takes the
     * remaining width through weight 1 and zero base width.
     */
    private fun createInfoRow(
        activity: Activity,
        icon: String,
        label: String,
        value: String,
    ) = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, Space.xs, 0, Space.xs)
        addView(
            TextView(activity).apply {
                text = icon
                textSize = 22f
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(Space.xl * 2, LinearLayout.LayoutParams.WRAP_CONTENT)
            },
        )
        addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                addView(
                    TextView(activity).apply {
                        text = label
                        AppType.apply(this, AppType.Role.Body, Tokens.onSurface(activity))
                    },
                )
                addView(
                    TextView(activity).apply {
                        text = value
                        AppType.apply(this, AppType.Role.Caption, Tokens.onSurfaceVariant(activity))
                    },
                )
            },
        )
    }

    /**
     * Fills the balance, subtitle and history views; it is called repeatedly on the same views. A
     * null stateResult means local data only. stateUnavailable marks that a fetch was tried and
     * returned nothing, which changes only the subtitle.
     */
    private fun populateBalanceDetails(
        activity: Activity,
        balance: TextView,
        subtitle: TextView,
        history: LinearLayout,
        stateResult: DiamondState?,
        stateUnavailable: Boolean = false,
    ) {
        // Fetched state wins over the local balance. If the chosen value is null, a placeholder is
        // shown instead of a number.
        val count = if (stateResult != null) stateResult.balance else DiamondCounter.currentBalance(activity)
        balance.text = count?.let { activity.getString(ResourceIds.balanceFormat, it) } ?: "💎 –"
        // A free-balance line is appended only for a count of 1 or more. An expiresAt of 0 omits
        // the expiry; otherwise only the short time of day is shown, without a date.
        val free = DiamondCounter.freeBalance(activity)
            ?.takeIf { it.count >= 1 }
            ?.let {
                "\n" + if (it.expiresAt == 0L) {
                    activity.getString(ResourceIds.freeBalance, it.count)
                } else {
                    activity.getString(
                        ResourceIds.freeBalanceUntil,
                        it.count,
                        DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it.expiresAt)),
                    )
                }
            }.orEmpty()
        // Precedence: unlocked state, then progress as count out of cost, then available when a
        // balance exists and no fetch failed, else unavailable. For example, a null fetch with a
        // local balance of 5 still shows unavailable, because stateUnavailable is true.
        subtitle.text = when {
            stateResult != null && DiamondCounter.isUnlocked(stateResult.cost) -> {
                activity.getString(ResourceIds.stateUnlocked, stateResult.count)
            }
            stateResult != null -> activity.getString(
                ResourceIds.stateProgress,
                stateResult.count,
                stateResult.cost,
            )
            count != null && !stateUnavailable -> activity.getString(ResourceIds.stateAvailable)
            else -> activity.getString(ResourceIds.stateUnavailable)
        } + free
        // Clears earlier rows so each refill replaces the history instead of appending to it.
        history.removeAllViews()
        val txs = DiamondCounter.recentTransactions(activity)
        if (txs.isEmpty()) {
            history.addView(
                TextView(activity).apply {
                    text = activity.getString(ResourceIds.historyEmpty)
                    AppType.apply(this, AppType.Role.Body, Tokens.onSurfaceVariant(activity))
                },
            )
        }
        val formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        // Shows at most the first 10 entries, in the order recentTransactions returns them.
        for (tx in txs.take(10)) {
            val label = AdGate.PushSendGate.labelFor(activity, tx.key)
            // Earn entries get a fixed text. Spend and any other type include the action's label.
            val description = when (tx.type) {
                "earn" -> activity.getString(ResourceIds.historyEarn)
                "spend" -> activity.getString(ResourceIds.historySpend, label)
                else -> activity.getString(ResourceIds.historyOther, label)
            }
            history.addView(
                LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, Space.xs, 0, Space.xs)
                    addView(
                        TextView(activity).apply {
                            text = description
                            AppType.apply(this, AppType.Role.Body, Tokens.onSurface(activity))
                            layoutParams = LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1f,
                            )
                        },
                    )
                    addView(
                        TextView(activity).apply {
                            text = formatter.format(Date(tx.time))
                            AppType.apply(this, AppType.Role.Caption, Tokens.onSurfaceVariant(activity))
                        },
                    )
                },
            )
        }
    }

    /**
     * Does nothing for activities that are not LifecycleOwners. Otherwise the fetch runs in
     * lifecycleScope, so it is cancelled when the activity is destroyed.
     */
    private fun refreshDialogAsync(
        activity: Activity,
        dialog: AlertDialog,
        balance: TextView,
        subtitle: TextView,
        history: LinearLayout,
    ) {
        if (activity !is androidx.lifecycle.LifecycleOwner) return
        activity.lifecycleScope.launch {
            val fetched = DiamondCounter.fetchDetails(activity)
            // Checked again after the suspending fetch, because the dialog may have been dismissed
            // or the activity closed in the meantime.
            if (dialog.isShowing && !activity.isFinishing && !activity.isDestroyed) {
                populateBalanceDetails(activity, balance, subtitle, history, fetched, fetched == null)
            }
        }
    }

    /**
     * The same pill as createBalanceButton, with new layout params whose margins are converted
     * from dp to px. For example, at density 2.0 with the default 12, marginStart is 12px and
     * marginEnd is 24px.
     */
    fun createBalanceLabel(activity: Activity, marginEndDp: Int = 12): TextView = createBalanceButton(activity).apply {
        val density = activity.resources.displayMetrics.density
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            marginStart = (6 * density).toInt()
            marginEnd = (marginEndDp * density).toInt()
        }
    }

    fun createBalanceButton(
        activity: Activity,
        onChanged: (() -> Unit)? = null,
    ): TextView = TextView(activity).apply {
        // Sets initial text straight away; refresh() below also applies the purchase-based
        // visibility.
        text = formatBalance(activity, DiamondCounter.currentBalance(activity))
        AppType.apply(this, AppType.Role.Label, Tokens.onPrimaryContainer(activity))
        gravity = Gravity.CENTER
        setPadding(Space.md, Space.xs, Space.md, Space.xs)
        background = GradientDrawable().apply {
            setColor(Tokens.primaryContainer(activity))
            cornerRadius = Radius.pill
        }
        isClickable = true
        isFocusable = true
        contentDescription = activity.getString(ResourceIds.balanceTitle)
        fun refresh() {
            updateBalanceView(this, activity)
        }
        refresh()
        // ::refresh is evaluated once here, so the listener holds a single function instance for
        // both subscribe and unsubscribe.
        addOnAttachStateChangeListener(AttachStateListener(::refresh))
        setOnClickListener {
            showBalanceDialog(
                activity,
            ) {
                // On dismiss the pill's text is re-read from the local balance and onChanged, if
                // given, is called.
                refreshBalance(this, activity, onChanged)
            }
        }
    }

    /**
     * The pill is hidden entirely once a purchase exists, and shown again otherwise.
     */
    private fun updateBalanceView(view: TextView, activity: Activity) {
        view.text = formatBalance(activity, DiamondCounter.currentBalance(activity))
        view.visibility = if (DiamondCounter.isPurchased(activity)) View.GONE else View.VISIBLE
    }

    /**
     * A null balance produces the unavailable string rather than a formatted number.
     */
    fun formatBalance(activity: Activity, balance: Int?): String = balance?.let {
        activity.getString(ResourceIds.balanceFormat, it)
    } ?: activity.getString(ResourceIds.balanceUnavailable)

    private fun refreshBalance(
        view: TextView,
        activity: Activity,
        onChanged: (() -> Unit)?,
    ) {
        // Updates the text only; visibility is left as it was.
        view.text = formatBalance(activity, DiamondCounter.currentBalance(activity))
        onChanged?.invoke()
    }

}
