/*
 * Shows the user's order history on a screen whose whole view tree is built in code, with no XML
 * layout. onCreate builds the views first, then starts a background fetch through
 * FirestoreManager. When the fetch returns, the list is cached in allOrders and passed to
 * applyFilter. applyFilter keeps the orders whose paymentStatus matches currentFilter and either
 * rebuilds one card per order or shows the empty-state block. Tapping a tab changes currentFilter,
 * restyles all four tabs and filters the cached list again without a new fetch.
 */
package com.dorletec.generator.ui

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import app.core.DrawableRes
import app.core.ResourceIds
import com.dorletec.generator.data.FirestoreManager
import com.dorletec.generator.data.OrderData
import com.dorletec.generator.ui.design.Tokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OrderHistoryActivity : AppCompatActivity() {

    private lateinit var firestoreManager: FirestoreManager
    private lateinit var ordersContainer: LinearLayout
    private lateinit var loadingView: ProgressBar
    /**
     * Holds a title TextView tagged with android.R.id.text1. applyFilter finds that view by the id
     * and rewrites its text, so the id and the lookup have to stay in step.
     */
    private lateinit var emptyView: LinearLayout
    
    /**
     * These start null and are assigned in createFilterTabs. updateFilterButtons reads them with
     * !!, which relies on createUI having run first.
     */
    private var btnAll: TextView? = null
    private var btnSuccess: TextView? = null
    private var btnPending: TextView? = null
    private var btnFailed: TextView? = null
    
    /**
     * Written from the IO coroutine in loadOrders and read on the main thread by applyFilter.
     * Until the fetch finishes it is empty, so a tab tapped early filters nothing.
     */
    private var allOrders: List<OrderData> = emptyList()
    /**
     * The keys must match the literals used in createFilterTabs, updateFilterButtons and
     * applyFilter. Any other value falls into applyFilter's else branch and shows every order.
     */
    private var currentFilter = "all" // all, success, pending, failed

    /**
     * The coroutine runs in a scope that is not tied to the activity's lifecycle. This handle is
     * what lets onDestroy stop it.
     */
    private var loadJob: Job? = null

    override fun onDestroy() {
        // Cancelling before the fetch returns stops the withContext(Dispatchers.Main) block from
        // starting. That keeps a finished load from touching the views of a destroyed activity.
        loadJob?.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        firestoreManager = FirestoreManager(this)
        
        // This must come before loadOrders, because the load's completion block writes to the
        // lateinit views that createUI assigns.
        createUI()
        loadOrders()
    }

    private fun createUI() {
        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Tokens.background(this@OrderHistoryActivity))
        }

        // Top bar
        mainLayout.addView(createTopBar())

        // Filter tabs
        mainLayout.addView(createFilterTabs())

        // Scroll view for orders
        val scrollView = ScrollView(this).apply {
            // A height of 0 with weight 1 makes the scroll area take all the height left below the
            // top bar and the filter tabs.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        }

        val contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setPadding(dp(16), dp(16), dp(16), dp(16))
        }

        // Loading indicator
        loadingView = ProgressBar(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
                topMargin = dp(100)
            }
            // Visible from the start. Only the main-thread block in loadOrders hides it, whatever
            // the fetch returns.
            visibility = View.VISIBLE
        }
        contentLayout.addView(loadingView)

        // Empty state view
        emptyView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER
            setPadding(dp(32), dp(80), dp(32), dp(32))
            // Stays hidden until the fetch returns no orders or the current filter matches none.
            visibility = View.GONE
        }

        val emptyIcon = TextView(this).apply {
            text = "🧾"
            textSize = 60f
            gravity = Gravity.CENTER
        }
        emptyView.addView(emptyIcon)

        val emptyTitle = TextView(this).apply {
            text = getString(ResourceIds.emptyOrdersTitle)
            textSize = 20f
            setTextColor(Tokens.onSurface(this@OrderHistoryActivity))
            gravity = Gravity.CENTER
            setPadding(0, dp(16), 0, dp(8))
            setTypeface(typeface, Typeface.BOLD)
            // This is the id applyFilter uses to find and replace this title when a filter comes
            // up empty.
            setId(android.R.id.text1)
        }
        emptyView.addView(emptyTitle)

        val emptyMessage = TextView(this).apply {
            text = getString(ResourceIds.emptyOrdersMessage)
            textSize = 14f
            setTextColor(Tokens.onSurfaceVariant(this@OrderHistoryActivity))
            gravity = Gravity.CENTER
        }
        emptyView.addView(emptyMessage)

        contentLayout.addView(emptyView)

        // Orders container
        ordersContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        contentLayout.addView(ordersContainer)

        scrollView.addView(contentLayout)
        mainLayout.addView(scrollView)

        setContentView(mainLayout)
    }

    private fun createTopBar(): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(56)
            )
            setBackgroundColor(Tokens.surface(this@OrderHistoryActivity))
            gravity = Gravity.CENTER_VERTICAL
            elevation = 4f

            // Back button
            val backBtn = ImageView(this@OrderHistoryActivity).apply {
                layoutParams = LinearLayout.LayoutParams(dp(48), dp(48)).apply {
                    marginStart = dp(8)
                }
                setImageResource(DrawableRes.backArrow)
                setColorFilter(Tokens.primary(this@OrderHistoryActivity))
                setPadding(dp(12), dp(12), dp(12), dp(12))
                // Closes this screen and returns to the previous activity in the back stack.
                setOnClickListener { finish() }
            }
            addView(backBtn)

            // Title
            val title = TextView(this@OrderHistoryActivity).apply {
                text = getString(ResourceIds.orderHistoryTitle)
                textSize = 20f
                setTextColor(Tokens.onSurface(this@OrderHistoryActivity))
                setTypeface(typeface, Typeface.BOLD)
            }
            addView(title)
        }
    }

    private fun createFilterTabs(): HorizontalScrollView {
        return HorizontalScrollView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setBackgroundColor(Tokens.surface(this@OrderHistoryActivity))
            isHorizontalScrollBarEnabled = false

            val tabsLayout = LinearLayout(this@OrderHistoryActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setPadding(dp(12), dp(12), dp(12), dp(12))
            }

            // Only this tab starts selected, which matches the initial currentFilter of "all".
            btnAll = createFilterButton(getString(ResourceIds.filterAll), "all", true)
            tabsLayout.addView(btnAll)

            btnSuccess = createFilterButton(getString(ResourceIds.filterSuccess), "success", false)
            tabsLayout.addView(btnSuccess)

            btnPending = createFilterButton(getString(ResourceIds.filterPending), "pending", false)
            tabsLayout.addView(btnPending)

            btnFailed = createFilterButton(getString(ResourceIds.filterFailed), "failed", false)
            tabsLayout.addView(btnFailed)

            addView(tabsLayout)
        }
    }

    private fun createFilterButton(text: String, filter: String, isSelected: Boolean): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = 13f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(16), dp(8), dp(16), dp(8))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd = dp(8)
            }
            
            // Styles the tab once at creation. Later restyling goes through updateFilterButtons.
            updateFilterButtonStyle(this, isSelected)
            
            // The lambda captures this tab's filter key. A tap records the key, restyles all tabs
            // so only one looks selected, then re-filters the cached orders.
            setOnClickListener {
                currentFilter = filter
                updateFilterButtons()
                applyFilter()
            }
        }
    }

    private fun updateFilterButtonStyle(button: TextView, isSelected: Boolean) {
        if (isSelected) {
            button.setTextColor(Color.WHITE)
            // The selected style uses white text on a left-to-right two-colour gradient. A new
            // drawable is made on each call, so tabs never share one background.
            button.background = GradientDrawable().apply {
                colors = intArrayOf(
                    Color.parseColor("#4F46E5"),
                    Color.parseColor("#4338CA")
                )
                orientation = GradientDrawable.Orientation.LEFT_RIGHT
                cornerRadius = dp(20).toFloat()
            }
        } else {
            // Unselected tabs take their text and fill colours from the theme tokens, with the
            // same corner radius as the selected style.
            button.setTextColor(Tokens.onSurfaceVariant(this))
            button.background = GradientDrawable().apply {
                setColor(Tokens.surfaceVariant(this@OrderHistoryActivity))
                cornerRadius = dp(20).toFloat()
            }
        }
    }

    private fun updateFilterButtons() {
        // Each tab compares its own key with currentFilter, so exactly one of the four known keys
        // comes out selected. The !! holds because createUI fills all four before any click is
        // possible.
        updateFilterButtonStyle(btnAll!!, currentFilter == "all")
        updateFilterButtonStyle(btnSuccess!!, currentFilter == "success")
        updateFilterButtonStyle(btnPending!!, currentFilter == "pending")
        updateFilterButtonStyle(btnFailed!!, currentFilter == "failed")
    }

    private fun loadOrders() {
        // fetchOrders runs on the IO dispatcher, off the main thread.
        loadJob = CoroutineScope(Dispatchers.IO).launch {
            val orders = firestoreManager.fetchOrders()
            // The cache is replaced before switching threads, so the applyFilter call below and
            // any later tab tap both see the fetched list.
            allOrders = orders

            // View changes have to happen on the main thread, so the UI updates are switched to
            // Dispatchers.Main.
            withContext(Dispatchers.Main) {
                loadingView.visibility = View.GONE
                
                // When there are no orders, applyFilter is skipped. The empty view then keeps its
                // original title, emptyOrdersTitle, and ordersContainer is left as it was.
                if (orders.isEmpty()) {
                    emptyView.visibility = View.VISIBLE
                } else {
                    emptyView.visibility = View.GONE
                    applyFilter()
                }
            }
        }
    }

    private fun applyFilter() {
        // Matching is an exact string comparison on paymentStatus. For example, with currentFilter
        // "pending", only orders whose status is exactly "pending" pass.
        val filteredOrders = when (currentFilter) {
            "success" -> allOrders.filter { it.paymentStatus == "success" }
            "pending" -> allOrders.filter { it.paymentStatus == "pending" }
            "failed" -> allOrders.filter { it.paymentStatus == "failed" }
            else -> allOrders
        }

        if (filteredOrders.isEmpty()) {
            ordersContainer.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            
            // The lookup searches emptyView and its children for the title tagged in createUI. The
            // replaced text stays in place until the next empty result.
            val emptyText = emptyView.findViewById<TextView>(android.R.id.text1)
            emptyText?.text = if (currentFilter == "all") {
                getString(ResourceIds.noOrdersFound)
            } else {
                // The raw filter key is passed as the format argument. For example, the "failed"
                // tab inserts the word failed into the noFilteredOrders string.
                getString(ResourceIds.noFilteredOrders, currentFilter)
            }
        } else {
            emptyView.visibility = View.GONE
            ordersContainer.visibility = View.VISIBLE
            displayOrders(filteredOrders)
        }
    }

    private fun displayOrders(orders: List<OrderData>) {
        // Clearing the old cards first keeps repeated filtering from stacking duplicates below the
        // previous results.
        ordersContainer.removeAllViews()
        
        orders.forEach { order ->
            ordersContainer.addView(createOrderCard(order))
        }
    }

    private fun createOrderCard(order: OrderData): CardView {
        return CardView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dp(12)
            }
            radius = dp(12).toFloat()
            cardElevation = dp(4).toFloat()
            setCardBackgroundColor(Tokens.surface(this@OrderHistoryActivity))

            val cardLayout = LinearLayout(this@OrderHistoryActivity).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setPadding(dp(16), dp(16), dp(16), dp(16))

                // Header row
                val headerLayout = LinearLayout(this@OrderHistoryActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL

                    val planText = TextView(this@OrderHistoryActivity).apply {
                        // Known plan keys map to localized names. Any other key is shown as it
                        // stands.
                        text = getPlanDisplayName(order.planType)
                        textSize = 16f
                        setTextColor(Tokens.onSurface(this@OrderHistoryActivity))
                        setTypeface(typeface, Typeface.BOLD)
                        // A width of 0 with weight 1 lets the plan name fill the row, which pushes
                        // the status badge to the right edge.
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f
                        )
                    }
                    addView(planText)

                    val statusText = TextView(this@OrderHistoryActivity).apply {
                        // The badge is filled from a format string with a symbol and the
                        // uppercased status. Any status other than "success" or "pending",
                        // including unknown ones, gets the third symbol.
                        text = getString(ResourceIds.orderStatusBadge, when (order.paymentStatus) {
                            "success" -> "✅"
                            "pending" -> "⏳"
                            else -> "❌"
                        }, order.paymentStatus.uppercase())
                        textSize = 12f
                        // Same three-way split as the badge symbol: success, pending, and
                        // everything else share one colour.
                        setTextColor(when (order.paymentStatus) {
                            "success" -> Color.parseColor("#4CAF50")
                            "pending" -> Color.parseColor("#F59E0B")
                            else -> Color.parseColor("#EF4444")
                        })
                        setTypeface(typeface, Typeface.BOLD)
                        setPadding(dp(8), dp(4), dp(8), dp(4))
                        background = GradientDrawable().apply {
                            setColor(Tokens.surfaceVariant(this@OrderHistoryActivity))
                            cornerRadius = dp(4).toFloat()
                        }
                    }
                    addView(statusText)
                }
                addView(headerLayout)

                // Divider
                val divider = View(this@OrderHistoryActivity).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(1)
                    ).apply {
                        setMargins(0, dp(12), 0, dp(12))
                    }
                    setBackgroundColor(Tokens.outline(this@OrderHistoryActivity))
                }
                addView(divider)

                // Details
                addDetailRow(getString(ResourceIds.orderIdLabel), order.orderId)
                // The transaction row is left out entirely when the ID is empty, rather than shown
                // blank.
                if (order.transactionId.isNotEmpty()) {
                    addDetailRow(getString(ResourceIds.transactionIdLabel), order.transactionId)
                }
                // A positive amount is shown as a dollar sign followed by the amount's own string
                // form. A zero or negative amount shows the free label instead.
                addDetailRow(getString(ResourceIds.amountLabel),
                    if (order.amount > 0) "$${order.amount}" else getString(ResourceIds.amountFree))
                // Always prefixed with a plus sign. For example, creditsAdded of 10 renders as
                // +10.
                addDetailRow(getString(ResourceIds.creditsLabel), "+${order.creditsAdded}")
                
                // createdAt goes to Date(Long), so it is read as epoch milliseconds. A new
                // formatter is made per card, using the device's default locale.
                val dateFormat = SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault())
                addDetailRow(getString(ResourceIds.dateLabel), 
                    dateFormat.format(Date(order.createdAt)))
            }
            addView(cardLayout)
        }
    }

    /**
     * Written as an extension on LinearLayout so that addView at the end attaches the row to
     * whichever layout it is called on, here cardLayout. dp still reads the activity's resources.
     */
    private fun LinearLayout.addDetailRow(label: String, value: String) {
        val rowLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(4)
            }

            val labelText = TextView(context).apply {
                text = label
                textSize = 13f
                setTextColor(Tokens.onSurfaceVariant(context))
                // The label takes the spare width with weight 1, so the value text sits at the
                // right end of the row.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }
            addView(labelText)

            val valueText = TextView(context).apply {
                text = value
                textSize = 13f
                setTextColor(Tokens.onSurface(context))
                gravity = Gravity.END
            }
            addView(valueText)
        }
        addView(rowLayout)
    }

    /**
     * Maps the stored plan key to its display string. Unknown keys fall through unchanged, so a
     * new plan type still shows something readable.
     */
    private fun getPlanDisplayName(planType: String): String {
        return when (planType) {
            "free" -> getString(ResourceIds.planFree)
            "1_credit" -> getString(ResourceIds.planOneCredit)
            "10_credits" -> getString(ResourceIds.planTenCredits)
            else -> planType
        }
    }

    /**
     * Multiplies by the screen density and truncates toward zero. For example, at density 2.0
     * dp(16) gives 32, and at density 1.5 dp(1) gives 1 (from 1.5).
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
