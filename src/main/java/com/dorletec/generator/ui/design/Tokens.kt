package com.dorletec.generator.ui.design

import android.content.Context
import android.content.res.Configuration

/**
 * Colour tokens as ARGB ints. Each has a light and a dark value; the context's night mode
 * (`Configuration.UI_MODE_NIGHT_MASK`) picks one, so pass the themed Activity context.
 */
object Tokens {

    /** Window background behind every surface. */
    fun background(ctx: Context): Int = pick(ctx, 0xFFF8FAFC, 0xFF0B1120)

    /** Cards, sheets and bars that sit on the background. */
    fun surface(ctx: Context): Int = pick(ctx, 0xFFFFFFFF, 0xFF111827)

    /** Recessed areas on a surface: fields, chips, inset panels. */
    fun surfaceVariant(ctx: Context): Int = pick(ctx, 0xFFF1F5F9, 0xFF1E293B)

    /** Raised surfaces such as dialogs, banners and selectable cards. */
    fun surfaceElevated(ctx: Context): Int = pick(ctx, 0xFFFFFFFF, 0xFF1A2234)

    /** Primary text and icons on any surface. */
    fun onSurface(ctx: Context): Int = pick(ctx, 0xFF0F172A, 0xFFF1F5F9)

    /** Secondary text: captions, hints, metadata. At least 4.5:1 on every surface. */
    fun onSurfaceVariant(ctx: Context): Int = pick(ctx, 0xFF475569, 0xFF94A3B8)

    /** Borders of cards, outlined buttons and idle fields. */
    fun outline(ctx: Context): Int = pick(ctx, 0xFF94A3B8, 0xFF475569)

    /** Faint borders and dividers that only separate, never outline a control. */
    fun outlineSubtle(ctx: Context): Int = pick(ctx, 0xFFE2E8F0, 0xFF273449)

    /** Brand indigo: primary buttons, links, focus and selection. */
    fun primary(ctx: Context): Int = pick(ctx, 0xFF4F46E5, 0xFF818CF8)

    /** Text and icons on [primary]. */
    fun onPrimary(ctx: Context): Int = pick(ctx, 0xFFFFFFFF, 0xFF1E1B4B)

    /** Soft indigo fill for tonal buttons and highlighted panels. */
    fun primaryContainer(ctx: Context): Int = pick(ctx, 0xFFE0E7FF, 0xFF312E81)

    /** Text and icons on [primaryContainer]. */
    fun onPrimaryContainer(ctx: Context): Int = pick(ctx, 0xFF312E81, 0xFFE0E7FF)

    /** Errors and destructive actions. */
    fun error(ctx: Context): Int = pick(ctx, 0xFFB91C1C, 0xFFF87171)

    /** Warnings, such as a value over its limit. */
    fun warning(ctx: Context): Int = pick(ctx, 0xFFB45309, 0xFFFBBF24)

    /** Success and confirmed states. */
    fun success(ctx: Context): Int = pick(ctx, 0xFF15803D, 0xFF4ADE80)

    // The values are written as Long literals because 0xFF…… does not fit in a signed Int;
    // toInt keeps the low 32 bits, which is the ARGB colour.
    private fun pick(ctx: Context, light: Long, dark: Long): Int {
        val night = ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return (if (night == Configuration.UI_MODE_NIGHT_YES) dark else light).toInt()
    }
}
