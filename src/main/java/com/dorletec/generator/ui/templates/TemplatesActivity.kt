/*
 * Shows a searchable, category-filtered gallery of templates in two-column rows, with a bottom tab
 * bar and, on the free tier, one native ad slot placed among the rows. onCreate builds the views,
 * starts a background load, and loads again when the sync started on gallery open reports back.
 * Each load merges bundled and synced templates in loadAll, arranges them with the cached config,
 * then rebuilds the chips and the grid. Search text and chip taps change the `query` and
 * `category` fields and re-run renderGrid. Ad and tap-guard state is kept in fields that onStart,
 * onResume and onDestroy reset.
 */
package com.dorletec.generator.ui.templates

import android.content.Context
import android.content.Intent
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.nativead.NativeAd
import com.dorletec.generator.R
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Components
import com.dorletec.generator.ui.design.Radius
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens
import com.dorletec.generator.ui.design.dp
import com.dorletec.generator.ui.home.BottomTabBar
import app.core.AdManager
import app.core.NativeAdLayouts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Gallery of preset templates: a searchable, category-filtered grid of tiles. Tapping a tile
 * opens [TemplatePreviewActivity]; the free tier also sees a native ad slot inside the grid.
 */
class TemplatesActivity : AppCompatActivity() {

    /**
     * Rebuilt on every renderChips; it holds one chip per category plus the leading All chip.
     */
    private lateinit var chipRow: LinearLayout
    /**
     * Starts hidden and becomes visible only when renderChips finds at least two categories.
     */
    private lateinit var chipScroll: HorizontalScrollView
    /**
     * Holds rows of up to two tiles plus at most one ad slot; cleared at the start of each
     * renderGrid.
     */
    private lateinit var grid: LinearLayout
    /**
     * Shown in place of the grid when the filtered list is empty, with a message chosen in
     * renderGrid.
     */
    private lateinit var emptyText: TextView
    private lateinit var search: EditText

    /** Every template read in [load], before the synced config arranges it. */
    private var everything: List<TemplateInfo> = emptyList()

    /** The arranged catalog shown on screen. Empty until [load] finishes. */
    private var all: List<TemplateInfo> = emptyList()
    /**
     * Until this is true, search edits only record the query; the first load's renderGrid then
     * applies it.
     */
    private var loaded = false
    /**
     * Checked before the empty-catalog case, because a failed load also leaves the catalog empty.
     */
    private var loadFailed = false

    /** Selected category key (see [TemplateCatalog]), null = All. */
    private var category: String? = null
    /**
     * Restored from saved state and written by the search listener; filtering happens in
     * renderGrid.
     */
    private var query: String = ""
    /**
     * Set by open and cleared in onResume, so a second tap made while the interstitial or preview
     * is starting does nothing.
     */
    private var opening = false

    /**
     * This activity owns the ad: it is released on destroy, when the user is ad-free, when loading
     * fails, or when a new ad replaces it.
     */
    private var nativeAd: NativeAd? = null
    /**
     * Points at the slot in the current grid, or null when that grid has none; a late ad callback
     * fills it.
     */
    private var adSlot: FrameLayout? = null

    /** The free tier sees a native ad inside the grid; ad-free hides it. */
    private var adsOn = false

    /**
     * Category and query are restored before buildUi because buildSearchField puts `query` into
     * the field, and the content view must exist before load writes into it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null on a fresh launch, which selects All.
        category = savedInstanceState?.getString(STATE_CATEGORY)
        query = savedInstanceState?.getString(STATE_QUERY).orEmpty()
        setContentView(buildUi())
        config = TemplateSync.cachedConfig(this)
        // The value returned here is passed unchanged to onGalleryOpen below.
        val galleryOpenFetch =
            TemplateSync.applyDebugExtras(this, intent?.extras)
        // The first load uses what is already on disk, so the gallery appears without waiting for
        // the sync.
        load()
        // Reload once the sync started on gallery open has finished.
        TemplateSync.onGalleryOpen(this, galleryOpenFetch) {
            // The callback's thread is not assumed; work moves to the UI thread and is skipped if
            // the activity is finishing or gone.
            runOnUiThread {
                if (!isFinishing && !isDestroyed) load()
            }
        }
        // Preloads the interstitial that open may show before the preview.
        AdManager.loadInterstitialAd(this)
    }

    /** The synced recommendation layer; [TemplateConfig.DEFAULT] until the first fetch resolves. */
    private var config = TemplateConfig.DEFAULT

    /**
     * Runs after the preview closes, among other times.
     */
    override fun onResume() {
        super.onResume()
        // Returning from the preview re-enables the tiles.
        opening = false
    }

    /**
     * Runs each time the screen becomes visible, so the ad-free state is checked again on every
     * return.
     */
    override fun onStart() {
        super.onStart()
        refreshNativeAd()
    }

    /**
     * The ad is released before the activity goes away; clearing `adSlot` keeps a late ad callback
     * from writing into a detached view.
     */
    override fun onDestroy() {
        AdManager.releaseNativeAd(nativeAd)
        nativeAd = null
        adSlot = null
        super.onDestroy()
    }

    /**
     * Only category and query are saved; the catalog is read again on recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_CATEGORY, category)
        outState.putString(STATE_QUERY, query)
    }

    // ---- UI ----------------------------------------------------------------------------------

    private fun buildUi(): View = LinearLayout(this).apply {
        // The outer column holds the gallery content and the tab bar.
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Tokens.background(this@TemplatesActivity))

        // The gallery column (everything above the tab bar) takes the weight and scrolls; the
        // shared BottomTabBar is pinned to the bottom.
        val content = LinearLayout(this@TemplatesActivity).apply { orientation = LinearLayout.VERTICAL }

        // Header
        content.addView(TextView(this@TemplatesActivity).apply {
            text = getString(R.string.templates_title)
            AppType.apply(this, AppType.Role.TitleL, Tokens.onSurface(this@TemplatesActivity))
            setPadding(Space.lg, Space.lg, Space.lg, 0)
        })
        content.addView(TextView(this@TemplatesActivity).apply {
            text = getString(R.string.templates_subtitle)
            AppType.apply(this, AppType.Role.Body, Tokens.onSurfaceVariant(this@TemplatesActivity))
            setPadding(Space.lg, Space.xs, Space.lg, Space.md)
        })

        search = buildSearchField()
        // The search field spans the width, inset by the side margins.
        content.addView(search, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginStart = Space.lg
            marginEnd = Space.lg
        })

        chipRow = LinearLayout(this@TemplatesActivity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(Space.lg, Space.md, Space.lg, Space.sm)
        }
        chipScroll = HorizontalScrollView(this@TemplatesActivity).apply {
            isHorizontalScrollBarEnabled = false
            // Hidden until renderChips finds more than one category.
            visibility = View.GONE
            addView(chipRow)
        }
        content.addView(chipScroll)

        val scroll = ScrollView(this@TemplatesActivity).apply {
            // Makes the column at least as tall as the viewport, so the empty message has room
            // when there are few or no tiles.
            isFillViewport = true
            clipToPadding = false
        }
        val column = LinearLayout(this@TemplatesActivity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Space.lg, Space.sm, Space.lg, Space.lg)
        }
        grid = LinearLayout(this@TemplatesActivity).apply { orientation = LinearLayout.VERTICAL }
        emptyText = TextView(this@TemplatesActivity).apply {
            AppType.apply(this, AppType.Role.Body, Tokens.onSurfaceVariant(this@TemplatesActivity))
            gravity = Gravity.CENTER
            setPadding(Space.lg, Space.xxl, Space.lg, Space.xxl)
            visibility = View.GONE
        }
        column.addView(grid)
        column.addView(emptyText)
        scroll.addView(column)
        // Zero height with weight 1 lets the scroll area take all height left under the header,
        // search field and chips.
        content.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f,
        ))
        // Same rule one level up: the content takes the remaining height and the tab bar keeps its
        // natural height.
        addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(BottomTabBar.create(this@TemplatesActivity, BottomTabBar.Tab.TEMPLATES))
    }

    private fun buildSearchField(): EditText = EditText(this).apply {
        val base = Tokens.surface(this@TemplatesActivity)
        val idle = Components.surface(this@TemplatesActivity, base, Radius.md, Tokens.outline(this@TemplatesActivity))
        val focused = Components.surface(this@TemplatesActivity, base, Radius.md, Tokens.primary(this@TemplatesActivity))
        // A StateListDrawable uses the first state that matches, so the focused state must come
        // before the empty state set, which matches any state.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), focused)
            addState(intArrayOf(), idle)
        }
        hint = getString(R.string.templates_search_hint)
        setHintTextColor(Tokens.onSurfaceVariant(this@TemplatesActivity))
        AppType.apply(this, AppType.Role.Body, Tokens.onSurface(this@TemplatesActivity))
        setSingleLine()
        inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
        setPadding(dp(12), dp(12), dp(12), dp(12))
        compoundDrawablePadding = dp(10)
        // mutate keeps the tint from reaching other users of the same drawable resource.
        ContextCompat.getDrawable(this@TemplatesActivity, R.drawable.ic_search)
            ?.mutate()
            ?.apply {
                setTint(Tokens.onSurfaceVariant(this@TemplatesActivity))
                setBounds(0, 0, dp(20), dp(20))
                setCompoundDrawablesRelative(this, null, null, null)
            }
        // The text is set before the watcher is attached, so restoring the query does not trigger
        // a render.
        setText(query)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                val next = s?.toString().orEmpty()
                // Identical text, for example the same value set again, causes no re-render.
                if (next == query) return
                query = next
                if (!loaded) return
                renderGrid()
            }
        })
        // Hides the keyboard and drops focus on the search action; returning true consumes it,
        // while other actions fall through.
        setOnEditorActionListener { view, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE)
                            as? android.view.inputmethod.InputMethodManager
                imm?.hideSoftInputFromWindow(view.windowToken, 0)
                view.clearFocus()
                true
            } else false
        }
    }

    /**
     * May run twice, first from onCreate and again after the gallery-open sync, and each run
     * recomputes the catalog. The read runs on the IO dispatcher while the rest runs in
     * lifecycleScope; runCatching turns any exception into an empty list with `loadFailed` set.
     */
    private fun load() {
        lifecycleScope.launch {
            val entries = withContext(Dispatchers.IO) {
                // Assets + synced store files, read off the main thread.
                runCatching { loadAll(this@TemplatesActivity) }
            }
            // The activity may have finished while the read was in progress.
            if (isFinishing || isDestroyed) return@launch
            everything = entries.getOrDefault(emptyList())
            // Read again here so a load triggered by the sync uses the config that sync produced.
            config = TemplateSync.cachedConfig(this@TemplatesActivity)
            all = TemplateCatalog.arrange(everything, config)
            loadFailed = entries.isFailure
            // Set before rendering so that later search edits render immediately.
            loaded = true
            // A sync that adds/removes categories can leave the restored selection pointing at
            // nothing — fall back to All rather than showing an empty grid under a dead chip.
            if (category != null && all.none { it.category == category }) {
                category = null
            }
            renderChips()
            renderGrid()
        }
    }

    /**
     * Each chip shows a count. The All chip counts the whole catalog, and each category chip uses
     * the count paired with it by TemplateCatalog.categories; with two categories the row holds
     * three chips.
     */
    private fun renderChips() {
        chipRow.removeAllViews()
        val cats = TemplateCatalog.categories(all, config)
        chipScroll.visibility = if (cats.size > 1) View.VISIBLE else View.GONE
        // With zero or one category the row stays empty and hidden.
        if (cats.size <= 1) {
            return
        }
        chipRow.addView(categoryChip(getString(R.string.templates_category_count, getString(R.string.templates_category_all), all.size), null))
        cats.forEach { (cat, count) ->
            chipRow.addView(
                categoryChip(getString(R.string.templates_category_count, TemplateViews.categoryLabel(this, cat), count), cat),
            )
        }
    }

    /**
     * A null `value` stands for All; a chip is styled as selected when `value` equals the current
     * category.
     */
    private fun categoryChip(text: String, value: String?): TextView = TextView(this).apply {
        val selected = value == category
        this.text = text
        AppType.apply(this, AppType.Role.Label, if (selected) Tokens.onPrimary(this@TemplatesActivity) else Tokens.onSurface(this@TemplatesActivity))
        background = if (selected) {
            Components.surface(this@TemplatesActivity, Tokens.primary(this@TemplatesActivity), Radius.pill)
        } else {
            Components.surface(
                this@TemplatesActivity, Tokens.surface(this@TemplatesActivity), Radius.pill,
                Tokens.outline(this@TemplatesActivity),
                Components.colorWithAlpha(Tokens.onSurface(this@TemplatesActivity), 0x14),
            )
        }
        setPadding(dp(14), dp(8), dp(14), dp(8))
        isSelected = selected
        isClickable = true
        isFocusable = true
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginEnd = Space.sm
        }
        setOnClickListener {
            // Tapping the chip that is already selected does nothing; otherwise the chips are
            // rebuilt so the selected style moves, and then the grid is rebuilt.
            if (category == value) return@setOnClickListener
            category = value
            renderChips()
            renderGrid()
        }
    }

    /**
     * Rebuilds the grid from scratch each time, so every view reference from the previous grid,
     * including the ad slot, is dropped.
     */
    private fun renderGrid() {
        grid.removeAllViews()
        val entries = TemplateCatalog.filter(all, category, query)
        if (entries.isEmpty()) {
            // A failed load, an empty catalog and a filter with no matches each get their own message.
            emptyText.text = getString(
                when {
                    // Order matters here: a failed load also leaves `all` empty, so it must be
                    // checked first.
                    loadFailed -> R.string.templates_load_failed
                    all.isEmpty() -> R.string.templates_none
                    else -> R.string.templates_empty
                },
            )
            emptyText.visibility = View.VISIBLE
            return
        }
        emptyText.visibility = View.GONE

        // The previous slot was removed along with the rows, so the reference is cleared before
        // any new slot is made.
        adSlot = null
        // Picks the row the ad follows: with 5 tiles, (5+1)/2-1 = 2, so the ad follows the third
        // row, which holds tile 5; with 20 tiles the count is capped at 8, so (8+1)/2-1 = 3 and
        // the ad follows tile 8; with 4 tiles the result is 1, after the last row; with 3 tiles,
        // or ads off, the result is -1 and there is no ad.
        val adRowIndex = if (adsOn && entries.size >= AD_MIN_TILES) {
            val injectedAfterTiles = entries.size.coerceAtMost(AD_AFTER_TILES)
            ((injectedAfterTiles + 1) / 2) - 1
        } else {
            -1
        }

        // chunked(2) gives pairs, and the last chunk holds one tile when the count is odd.
        entries.chunked(2).forEachIndexed { index, rowEntries ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    if (index > 0) topMargin = Space.md
                }
            }
            // Tiles in a full row share one height (the taller wins).
            val height = if (rowEntries.size == 2) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            // The second tile in a row gets a start margin as the gutter between columns.
            rowEntries.forEachIndexed { i, entry ->
                row.addView(card(entry), LinearLayout.LayoutParams(0, height, 1f).apply {
                    if (i == 1) marginStart = Space.md
                })
            }
            // An empty weighted spacer keeps a lone last tile at half width instead of stretching
            // it across the row.
            if (rowEntries.size == 1) {
                row.addView(
                    View(this),
                    LinearLayout.LayoutParams(0, 0, 1f).apply { marginStart = Space.md },
                )
            }
            grid.addView(row)

            if (index == adRowIndex) {
                // The slot starts hidden and becomes visible only in fillAdSlot, so no gap appears
                // if no ad ever arrives.
                val slot = FrameLayout(this).apply { visibility = View.GONE }
                grid.addView(slot, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = Space.sm })
                adSlot = slot
                // If an ad is already held it fills the slot now; otherwise the load callback in
                // refreshNativeAd fills it through `adSlot`.
                nativeAd?.let { fillAdSlot(slot, it) }
            }
        }
    }

    /**
     * Replaces whatever the slot held with a compact view of the given ad and makes the slot
     * visible.
     */
    private fun fillAdSlot(slot: FrameLayout, ad: NativeAd) {
        slot.removeAllViews()
        slot.addView(NativeAdLayouts.createCompactAdView(this, ad))
        slot.visibility = View.VISIBLE
    }

    /**
     * One gallery tile: the artwork ([TemplateViews.tile]), the title, the one-line blurb, and
     * chips of what the template shows and does.
     */
    private fun card(entry: TemplateInfo): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = Components.surface(
            this@TemplatesActivity, Tokens.surfaceElevated(this@TemplatesActivity), Radius.lg,
            Tokens.outline(this@TemplatesActivity),
            Components.colorWithAlpha(Tokens.onSurface(this@TemplatesActivity), 0x12),
        )
        setPadding(dp(10), dp(10), dp(10), dp(12))
        isClickable = true
        isFocusable = true
        // The screen-reader label is the title alone, or the title and description joined by a
        // period.
        contentDescription = if (entry.description.isEmpty()) entry.title else "${entry.title}. ${entry.description}"
        setOnClickListener { open(entry) }

        addView(TemplateViews.tile(this@TemplatesActivity, entry, 92, 40f))

        addView(TextView(context).apply {
            text = entry.title
            AppType.apply(this, AppType.Role.TitleS, Tokens.onSurface(this@TemplatesActivity))
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(2), dp(10), dp(2), 0)
        })
        if (entry.description.isNotEmpty()) {
            addView(TextView(context).apply {
                text = entry.description
                AppType.apply(this, AppType.Role.Caption, Tokens.onSurfaceVariant(this@TemplatesActivity))
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setPadding(dp(2), dp(2), dp(2), 0)
            })
        }

        // "Shows & does": the hot badge, needed capabilities and remaining features as small
        // chips, limited to two chips plus "+N".
        val needKeys = entry.needs.map { it.lowercase() }.toSet()
        val hotChips = if (config.isHot(entry.id)) {
            listOf(getString(R.string.templates_badge_hot))
        } else {
            emptyList()
        }
        // Chip order is the hot badge, then needs, then the remaining features. After removing
        // duplicates only the first two are shown, plus a "+N" chip for the rest: five distinct
        // chips show two chips and "+3".
        val chips = hotChips + entry.needs.map { TemplateViews.needLabel(context, it) } +
            entry.features.filterNot { it.lowercase() in needKeys }.map(TemplateCatalog::humanize)
        if (chips.isNotEmpty()) {
            addView(FlowRow(context, dp(4), dp(4)).apply {
                setPadding(dp(0), dp(8), dp(0), dp(0))
                chips.distinct().take(2).forEach { addView(TemplateViews.smallChip(context, it)) }
                if (chips.distinct().size > 2) {
                    addView(TemplateViews.smallChip(context, getString(R.string.templates_more_chip, chips.distinct().size - 2)))
                }
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
        }
    }

    /**
     * The preview opens from the interstitial callback; `opening` stays true until onResume.
     */
    private fun open(entry: TemplateInfo) {
        if (opening) return
        opening = true
        AdManager.showInterstitialAd(this, true) {
            openPreview(entry)
        }
    }

    private fun openPreview(entry: TemplateInfo) {
        // The callback can arrive after the activity has started finishing, and then nothing is
        // launched.
        if (!isFinishing && !isDestroyed) {
            startActivity(
                Intent(this, TemplatePreviewActivity::class.java)
                    .putExtra("template_id", entry.id),
            )
        }
    }

    /**
     * Updates `adsOn` for the next renderGrid; the current grid is not rebuilt, so a newly allowed
     * ad without a slot is held until the next render places it.
     */
    private fun refreshNativeAd() {
        val isAdFree = LocalStorageManager(this).isAdFree()
        adsOn = !isAdFree
        // When ad-free, the held ad is released and any visible slot is emptied and hidden.
        if (isAdFree) {
            AdManager.releaseNativeAd(nativeAd)
            nativeAd = null
            adSlot?.let {
                it.removeAllViews()
                it.visibility = View.GONE
            }
            return
        }
        AdManager.loadNativeAd(
            this,
            { ad ->
                runOnUiThread {
                    // An ad that arrives after the activity has finished is released immediately
                    // rather than kept.
                    if (isFinishing || isDestroyed) {
                        AdManager.releaseNativeAd(ad)
                    } else {
                        // The identity check keeps the same ad object from being released if it is
                        // delivered again.
                        if (nativeAd !== ad) AdManager.releaseNativeAd(nativeAd)
                        nativeAd = ad
                        adSlot?.let { fillAdSlot(it, ad) }
                    }
                }
            },
            {
                // On failure any previously held ad is dropped and the slot is hidden.
                runOnUiThread {
                    AdManager.releaseNativeAd(nativeAd)
                    nativeAd = null
                    adSlot?.let {
                        it.removeAllViews()
                        it.visibility = View.GONE
                    }
                }
            },
        )
    }

    companion object {
        private const val STATE_CATEGORY = "tpl_category"
        private const val STATE_QUERY = "tpl_query"
        /**
         * AD_MIN_TILES is the smallest filtered count that gets an ad; AD_AFTER_TILES caps how
         * many tiles come before it.
         */
        private const val AD_MIN_TILES = 4
        private const val AD_AFTER_TILES = 8

        /** The full set = APK-bundled templates + valid ones synced from the backend. */
        @Throws(IOException::class)
        fun loadAll(ctx: Context): List<TemplateInfo> {
            // Ids come from the bundled "templates" asset folder and from the synced store;
            // duplicates collapse to one, and ids that fail isValidId or equal "shared" are
            // removed.
            val ids = (ctx.assets.list("templates")?.toList().orEmpty() +
                TemplateSource.store(ctx).ids())
                .distinct()
                .filter { TemplateCatalog.isValidId(it) && it != "shared" }
            // Ids for which TemplateSource.open returns null are skipped; the first element of
            // each result is kept, and the list is passed through TemplateCatalog.sorted.
            return TemplateCatalog.sorted(ids.mapNotNull { TemplateSource.open(ctx, it)?.first })
        }
    }
}
