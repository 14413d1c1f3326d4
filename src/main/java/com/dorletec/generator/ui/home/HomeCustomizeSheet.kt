/*
 * Builds and runs a bottom-sheet editor for the home-screen shortcuts, working on copies of the
 * stored layout: the mode string, a mutable id order and a mutable hidden set. The list and grid
 * buttons, the RecyclerView rows, the drag helper, the accessibility actions and Reset all change
 * those three shared local values, and each change repaints only the part it touches. Nothing is
 * written until Save, which trims the state, hands it to HomeLayout.save, dismisses the dialog and
 * only then calls onDone. Closing the sheet any other way drops every edit.
 */
package com.dorletec.generator.ui.home

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dorletec.generator.R
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Components
import com.dorletec.generator.ui.design.Radius
import com.dorletec.generator.ui.design.Tokens

import java.util.Collections

import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * Bottom sheet that lets users reorder, hide, and choose the layout
 * (list/grid) of the home-screen shortcuts.
 *
 * Companion of [HomeLayout].
 *
 * Interaction:
 *  * **Drag** by the grip handle on the left of each row to reorder.
 *  * **Tap** the eye icon to toggle visibility. Locked rows have no eye icon
 *    and show a caption instead.
 *  * The **layout toggle** (List/Grid) at the top picks how shortcuts are
 *    arranged.
 *  * A per-item **"NEW" badge** marks rows that [HomeLayout.isNew] reports.
 *  * **Reset** restores the default order, all-visible, list layout.
 *  * **Save** persists the user preferences, dismisses the sheet and calls `onDone`.
 *
 * Accessibility:
 *  * Drag handle, eye toggle, and layout-mode buttons carry real labels.
 *  * Reordering is also exposed as accessibility custom actions
 *    (Move up / Move down).
 */
internal object HomeCustomizeSheet {

  /** Metadata for one row shown in the sheet. */
  class Item(
    /** Stable id used as the persisted key. */
    val id: String,
    /** User-visible label rendered in the row. */
    val label: String,
    /** Drawable resource of the row's icon. */
    val iconRes: Int,
    /** Locked rows can be reordered but never toggled off. */
    val locked: Boolean,
  )

  /**
   * Converts dp to pixels by truncating toward zero, so at density 2.75 a value of 20 gives 55 px
   * and a value of 3 gives 8 px, not 8.25.
   */
  private fun dp(activity: Activity, v: Int): Int =
    (v * activity.resources.displayMetrics.density).toInt()

  /** Shows the sheet; saving persists the layout and then calls [onDone]. */
  fun show(
    activity: Activity,
    items: List<Item>,
    onDone: () -> Unit,
  ) {
    /**
     * Everything below works from this one snapshot: the starting mode, the starting order and
     * hidden set, and the NEW badge check in each row.
     */
    val saved = HomeLayout.load(activity)
    val ids = items.map { it.id }
    /**
     * Rows look items up by id with getValue, so every id placed in order must be one of the ids
     * of items, or binding that row throws.
     */
    val itemById = items.associateBy { it.id }

    /**
     * A var shared by the mode buttons, Reset and Save; paintModeButtons compares it with each
     * button's tag, so it must only ever hold "list" or "grid".
     */
    var mode = saved.mode
    /**
     * The working order starts from HomeLayout.arrange applied to the current ids and the saved
     * state, and it is copied into a mutable list because drags, accessibility moves and Reset
     * change it in place.
     */
    val order = HomeLayout.arrange(ids, saved).toMutableList()
    /**
     * It is copied so that toggles leave saved.hidden unchanged until Save, and it may keep ids
     * that are locked or no longer present, which rows ignore and Save filters out.
     */
    val hidden = saved.hidden.toMutableSet()

    val dlg = BottomSheetDialog(activity)
    val root = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), dp(activity, 16))
      background = GradientDrawable().apply {
        setColor(Tokens.surface(activity))
        // The eight radii are corner pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so only the two top corners are rounded.
        cornerRadii = floatArrayOf(
          Radius.lg, Radius.lg, Radius.lg, Radius.lg,
          0f, 0f, 0f, 0f,
        )
      }
    }

    // Drag handle.
    root.addView(View(activity).apply {
      layoutParams = LinearLayout.LayoutParams(dp(activity, 36), dp(activity, 4)).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        bottomMargin = dp(activity, 14)
      }
      background = GradientDrawable().apply {
        cornerRadius = dp(activity, 2).toFloat()
        setColor(Tokens.outline(activity))
      }
    })

    // Title.
    root.addView(TextView(activity).apply {
      text = activity.getString(R.string.home_customize_title)
      AppType.apply(this, AppType.Role.TitleL, Tokens.onSurface(activity))
    })

    // List / Grid toggle row.
    val modeRow = LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ).apply { topMargin = dp(activity, 14) }
      background = GradientDrawable().apply {
        cornerRadius = dp(activity, 12).toFloat()
        setColor(Tokens.surfaceVariant(activity))
      }
      setPadding(dp(activity, 4), dp(activity, 4), dp(activity, 4), dp(activity, 4))
    }

    /**
     * Each button's tag carries the mode value it selects, and its children must stay in this
     * order, image first and text second, because paintModeButtons reads them by index and casts
     * them.
     */
    fun modeButton(label: String, icon: Int, value: String): LinearLayout {
      val row = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        minimumHeight = dp(activity, 44)
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        tag = value
        isClickable = true
        isFocusable = true
        contentDescription = label
      }
      val iv = android.widget.ImageView(activity).apply {
        setImageResource(icon)
        layoutParams = LinearLayout.LayoutParams(dp(activity, 18), dp(activity, 18)).apply {
          marginEnd = dp(activity, 8)
        }
        // The row already carries the label as its contentDescription, so screen readers skip the
        // image and text inside it.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
      }
      row.addView(iv)
      row.addView(TextView(activity).apply {
        text = label
        AppType.apply(this, AppType.Role.TitleS)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
      })
      return row
    }

    /**
     * lateinit lets paintModeButtons refer to both buttons while they are declared before either
     * one is built.
     */
    lateinit var listBtn: LinearLayout
    lateinit var gridBtn: LinearLayout
    listBtn = modeButton(
      activity.getString(R.string.home_mode_list), R.drawable.ic_home_mode_list, "list",
    )
    gridBtn = modeButton(
      activity.getString(R.string.home_mode_grid), R.drawable.ic_home_mode_grid, "grid",
    )

    /**
     * Restyles both buttons from the current mode: the active one gets a filled primary pill with
     * onPrimary content and isSelected true, the other loses its background and uses
     * onSurfaceVariant content.
     */
    fun paintModeButtons() {
      for (btn in listOf(listBtn, gridBtn)) {
        val isActive = btn.tag == mode
        val tint = if (isActive) Tokens.onPrimary(activity) else Tokens.onSurfaceVariant(activity)
        (btn.getChildAt(0) as android.widget.ImageView).setColorFilter(tint)
        (btn.getChildAt(1) as TextView).setTextColor(tint)
        btn.background = if (isActive) GradientDrawable().apply {
          cornerRadius = dp(activity, 9).toFloat()
          setColor(Tokens.primary(activity))
        } else null
        btn.isSelected = isActive
      }
    }
    listBtn.setOnClickListener { mode = "list"; paintModeButtons() }
    gridBtn.setOnClickListener { mode = "grid"; paintModeButtons() }
    modeRow.addView(listBtn); modeRow.addView(gridBtn)
    root.addView(modeRow)
    /**
     * The first paint must run after both buttons exist, so that the saved mode shows as selected
     * when the sheet opens.
     */
    paintModeButtons()

    // Hint label.
    root.addView(TextView(activity).apply {
      text = activity.getString(R.string.home_customize_drag_hint)
      AppType.apply(this, AppType.Role.Caption, Tokens.onSurfaceVariant(activity))
      setPadding(0, dp(activity, 14), 0, dp(activity, 6))
    })

    // Reorder list.
    val recycler = RecyclerView(activity).apply {
      layoutManager = LinearLayoutManager(activity)
      // Height 0 with weight 1 makes the list take whatever vertical space is left between the
      // hint and the action row.
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f,
      )
      overScrollMode = RecyclerView.OVER_SCROLL_NEVER
    }

    /**
     * The handle's touch listener inside the adapter calls touch, but the ItemTouchHelper callback
     * itself uses adapter, so touch is declared first and assigned once the adapter exists.
     */
    lateinit var touch: ItemTouchHelper
    val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      override fun getItemCount(): Int = order.size

      override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each holder is only an empty FrameLayout; onBindViewHolder builds the whole row inside
        // it again every time.
        val frame = FrameLayout(activity).apply {
          layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT,
          )
        }
        return object : RecyclerView.ViewHolder(frame) {}
      }

      override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val id = order[position]
        val item = itemById.getValue(id)
        // A locked item never displays as hidden, even when its id is in the hidden set.
        val isHidden = !item.locked && id in hidden
        val frame = holder.itemView as FrameLayout
        // Holders are reused, so the last bound row has to be removed before this item's views are
        // added.
        frame.removeAllViews()

        val row = LinearLayout(activity).apply {
          orientation = LinearLayout.HORIZONTAL
          gravity = Gravity.CENTER_VERTICAL
          minimumHeight = dp(activity, 56)
          setPaddingRelative(dp(activity, 4), dp(activity, 4), dp(activity, 4), dp(activity, 4))
          layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
          ).apply { bottomMargin = dp(activity, 6) }
          background = Components.surface(
            activity,
            Tokens.surfaceElevated(activity),
            Radius.md,
            Tokens.outline(activity),
          )
          alpha = if (isHidden) 0.55f else 1f
        }

        // Drag handle.
        val handle = android.widget.ImageView(activity).apply {
          setImageResource(R.drawable.ic_home_drag_handle)
          setColorFilter(Tokens.onSurfaceVariant(activity))
          layoutParams = LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44))
          setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10))
          contentDescription = activity.getString(R.string.home_customize_drag_handle_desc, item.label)
          // Returning false lets the touch pass on to other handlers, while ACTION_DOWN on the
          // handle starts a drag at once with no long press.
          setOnTouchListener { _, ev ->
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) touch.startDrag(holder)
            false
          }
        }
        row.addView(handle)

        // Icon.
        row.addView(android.widget.ImageView(activity).apply {
          setImageResource(item.iconRes)
          setColorFilter(Tokens.primary(activity))
          layoutParams = LinearLayout.LayoutParams(dp(activity, 32), dp(activity, 32)).apply {
            marginEnd = dp(activity, 12)
          }
          setPadding(dp(activity, 6), dp(activity, 6), dp(activity, 6), dp(activity, 6))
          background = GradientDrawable().apply {
            cornerRadius = dp(activity, 9).toFloat()
            // A low alpha of 26 out of 255, roughly 10 percent, gives a faint primary-coloured
            // chip behind the icon.
            setColor(Components.colorWithAlpha(Tokens.primary(activity), 26))
          }
          importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })

        // Label + NEW badge.
        val labelColumn = LinearLayout(activity).apply {
          orientation = LinearLayout.VERTICAL
          layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        val titleRow = LinearLayout(activity).apply {
          orientation = LinearLayout.HORIZONTAL
          gravity = Gravity.CENTER_VERTICAL
        }
        titleRow.addView(TextView(activity).apply {
          text = item.label
          textSize = 15f
          typeface = AppType.typeface(600)
          setTextColor(Tokens.onSurface(activity))
          maxLines = 2
        })
        // The badge comes from the saved snapshot loaded when the sheet opened, so toggling or
        // moving rows does not change it.
        if (HomeLayout.isNew(id, saved)) {
          titleRow.addView(TextView(activity).apply {
            text = activity.getString(R.string.home_customize_new_badge)
            textSize = 11f
            typeface = AppType.typeface(700)
            setTextColor(Tokens.onPrimary(activity))
            setPadding(dp(activity, 8), dp(activity, 2), dp(activity, 8), dp(activity, 2))
            background = GradientDrawable().apply {
              cornerRadius = dp(activity, 10).toFloat()
              setColor(Tokens.primary(activity))
            }
            layoutParams = LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = dp(activity, 8) }
          })
        }
        labelColumn.addView(titleRow)
        if (item.locked) {
          labelColumn.addView(TextView(activity).apply {
            text = activity.getString(R.string.home_customize_locked)
            AppType.apply(this, AppType.Role.Caption, Tokens.onSurfaceVariant(activity))
          })
        }
        row.addView(labelColumn)

        // Visibility toggle (hidden for locked rows).
        if (!item.locked) {
          val visibilityToggle = android.widget.ImageView(activity).apply {
            setImageResource(if (isHidden) R.drawable.ic_home_visibility_off else R.drawable.ic_home_visibility)
            setColorFilter(if (isHidden) Tokens.onSurfaceVariant(activity) else Tokens.primary(activity))
            layoutParams = LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48))
            setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12))
            contentDescription = activity.getString(
              if (isHidden) R.string.home_customize_show_desc
              else R.string.home_customize_hide_desc,
              item.label,
            )
            background = RippleDrawable(
              ColorStateList.valueOf(Components.colorWithAlpha(Tokens.onSurface(activity), 24)),
              null,
              GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) },
            )
            isClickable = true
            isFocusable = true
            setOnClickListener {
              // Flips membership in the shared hidden set, then rebinds only this row, which
              // redraws its alpha, icon, tint and description.
              if (id in hidden) hidden.remove(id) else hidden.add(id)
              notifyItemChanged(holder.bindingAdapterPosition)
            }
          }
          row.addView(visibilityToggle)
        }

        // Move up / Move down as accessibility custom actions.
        ViewCompat.setAccessibilityDelegate(row, object : AccessibilityDelegateCompat() {
          // Actions are chosen from the row's current position: with three rows, position 0 offers
          // only Move down, position 2 offers only Move up and position 1 offers both. Position
          // -1, when the holder is not bound, offers neither.
          override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            val pos = holder.bindingAdapterPosition
            if (pos > 0) {
              info.addAction(
                AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                  R.id.home_customize_action_move_up,
                  activity.getString(R.string.home_customize_move_up_action),
                ),
              )
            }
            // The pos >= 0 check keeps an unbound holder from being offered Move down.
            if (pos >= 0 && pos < order.size - 1) {
              info.addAction(
                AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                  R.id.home_customize_action_move_down,
                  activity.getString(R.string.home_customize_move_down_action),
                ),
              )
            }
          }

          override fun performAccessibilityAction(
            host: View,
            action: Int,
            args: Bundle?,
          ): Boolean {
            val pos = holder.bindingAdapterPosition
            // Action ids this delegate does not own go to the default handling, so the standard
            // accessibility actions still work.
            val target = when (action) {
              R.id.home_customize_action_move_up -> pos - 1
              R.id.home_customize_action_move_down -> pos + 1
              else -> return super.performAccessibilityAction(host, action, args)
            }
            // The swap is refused when the holder has no position or when the neighbour would fall
            // outside the list, for example Move up on row 0 gives target -1.
            if (pos < 0 || target < 0 || target >= order.size) return false
            // Swapping two neighbours is the same as moving one row by a single step, so
            // notifyItemMoved describes the change correctly.
            Collections.swap(order, pos, target)
            notifyItemMoved(pos, target)
            return true
          }
        })

        frame.addView(row)
      }
    }
    /**
     * Only vertical dragging is enabled; the swipe flags are 0, so onSwiped never does anything.
     */
    touch = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
      override fun onMove(
        rv: RecyclerView,
        from: RecyclerView.ViewHolder,
        to: RecyclerView.ViewHolder,
      ): Boolean {
        val fromPos = from.bindingAdapterPosition
        val toPos = to.bindingAdapterPosition
        // A position of -1 means a holder is not bound to the adapter at that moment, and the move
        // is declined.
        if (fromPos < 0 || toPos < 0) return false
        // Removes the item and inserts it at the target position, not a swap: for [a, b, c] a move
        // from 0 to 2 gives [b, c, a]. ItemTouchHelper calls onMove once for each row passed, so
        // long drags add up one step at a time.
        order.add(toPos, order.removeAt(fromPos))
        adapter.notifyItemMoved(fromPos, toPos)
        return true
      }
      override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) = Unit
      // Besides the handle, long-pressing anywhere on a row also starts a drag.
      override fun isLongPressDragEnabled(): Boolean = true
    })
    recycler.adapter = adapter
    touch.attachToRecyclerView(recycler)
    root.addView(recycler)

    // Action row: Reset + Save.
    val actionRow = LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ).apply { topMargin = dp(activity, 10) }
    }
    val resetBtn = Components.button(
      activity,
      activity.getString(R.string.home_customize_reset),
      Components.ButtonStyle.Text,
    ).apply {
      layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
        marginEnd = dp(activity, 8)
      }
      // Reset changes only the working state: mode becomes list, order goes back to the order of
      // the items passed in and nothing is hidden. It is not stored until Save.
      setOnClickListener {
        mode = "list"
        order.clear()
        order.addAll(ids)
        hidden.clear()
        paintModeButtons()
        // A full rebind is needed because every row's position, alpha and toggle may have changed.
        adapter.notifyDataSetChanged()
      }
    }
    actionRow.addView(resetBtn)

    val saveBtn = Components.button(
      activity,
      activity.getString(R.string.home_customize_save),
    ).apply {
      layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
      setOnClickListener {
        // When the order matches the item order exactly, an empty list is stored in place of a
        // full copy.
        val savedOrder = if (order == ids) emptyList() else order.toList()
        // Hidden ids that no longer match an item, and ids of locked items, are dropped before
        // saving.
        val cleanHidden = hidden.filter { id -> itemById[id] != null && !itemById.getValue(id).locked }.toSet()
        HomeLayout.save(
          activity,
          HomeLayout.Saved(
            mode,
            savedOrder,
            cleanHidden,
            ids.toSet(),
          ),
        )
        dlg.dismiss()
        // onDone runs only after the new layout has been saved and the dialog dismissed.
        onDone()
      }
    }
    actionRow.addView(saveBtn)
    root.addView(actionRow)

    dlg.setContentView(root)
    /**
     * Sizing is done when the dialog is shown because the design_bottom_sheet container only
     * exists by then.
     */
    dlg.setOnShowListener {
      // Give the list room to render, then snap it expanded.
      val containerHeight = (activity.resources.displayMetrics.heightPixels * 0.88f).toInt()
      dlg.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.let { sheet ->
        sheet.setBackgroundColor(Color.TRANSPARENT)
        sheet.layoutParams = sheet.layoutParams.apply { height = containerHeight }
        // The sheet opens fully expanded and skips the collapsed state, and isDraggable false
        // keeps the sheet itself from being dragged, so vertical drags act on the rows.
        BottomSheetBehavior.from(sheet).apply {
          state = BottomSheetBehavior.STATE_EXPANDED
          skipCollapsed = true
          isDraggable = false
        }
      }
    }
    dlg.show()
  }
}
