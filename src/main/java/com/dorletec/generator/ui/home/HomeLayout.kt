package com.dorletec.generator.ui.home

import android.content.Context
import android.content.SharedPreferences

/**
 * Layout of the Home tiles: grid or list mode, tile order, hidden tiles and
 * tiles already seen, stored in `SharedPreferences`.
 */
object HomeLayout {
    const val MODE_GRID = "grid"
    const val MODE_LIST = "list"

    private const val PREFS = "home_layout"

    /** Saved layout state; order, hidden and known are each stored as one
     *  comma-separated string. Immutable; callers do load/mutate/save rather
     *  than edit in place. */
    data class Saved(
        val mode: String = MODE_LIST,
        val order: List<String> = emptyList(),
        val hidden: Set<String> = emptySet(),
        val known: Set<String> = emptySet(),
    ) {
        /** True when this is list mode with no reorder and nothing hidden. */
        val isDefault: Boolean
            get() = mode == MODE_LIST && order.isEmpty() && hidden.isEmpty()
    }

    fun load(ctx: Context): Saved {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Saved(
            mode = if (p.getString("mode", MODE_LIST) == MODE_GRID) MODE_GRID else MODE_LIST,
            order = loadList(p, "order"),
            hidden = loadList(p, "hidden").toSet(),
            known = loadList(p, "known").toSet(),
        )
    }

    fun save(ctx: Context, s: Saved) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("mode", s.mode)
            .putString("order", s.order.joinToString(","))
            .putString("hidden", s.hidden.joinToString(","))
            .putString("known", s.known.joinToString(","))
            .apply()
    }

    /**
     * Blank entries are dropped, so a missing or empty value gives an empty list. Ids must not
     * contain commas, as save joins them with commas.
     */
    private fun loadList(p: android.content.SharedPreferences, key: String): List<String> =
        (p.getString(key, "") ?: "").split(',').filter { it.isNotBlank() }

    // --- pure helpers (where does each tile go) ---

    /** The saved order with unknown/duplicate ids dropped; tiles missing from
     *  it are inserted right after the nearest preceding tile in `defaults`
     *  that is already placed, or at the start if there is none. */
    fun arrange(defaults: List<String>, saved: Saved): List<String> {
        // Example: defaults [a,b,c,d], order [c,x,a,c] → [c,a]; b goes after a → [c,a,b]; d goes
        // after c → [c,d,a,b].
        val result = saved.order.filter { it in defaults }.distinct().toMutableList()
        defaults.forEachIndexed { i, id ->
            if (id !in result) {
                // The nearest earlier default already in result; its slot may differ from its
                // default position.
                val prev = defaults.take(i).lastOrNull { it in result }
                // Without a placed predecessor the tile goes first.
                val at = if (prev == null) 0 else result.indexOf(prev) + 1
                result.add(at, id)
            }
        }
        return result
    }

    /** The tiles actually shown, in display order: locked ones are always
     *  shown; the rest respect `hidden`. */
    fun visible(defaults: List<String>, locked: Set<String>, saved: Saved): List<String> =
        arrange(defaults, saved).filter { it in locked || it !in saved.hidden }

    /** A tile is new only if the known set is non-empty and doesn't contain
     *  this id. */
    fun isNew(id: String, saved: Saved): Boolean = saved.known.isNotEmpty() && id !in saved.known
}
