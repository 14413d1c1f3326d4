package com.dorletec.generator.ui.design

/**
 * Corner radius scale. Each value is already in pixels, so it goes straight into
 * `GradientDrawable.cornerRadius` or `Outline.setRoundRect`.
 */
object Radius {

    /** 8dp: thumbnails and small tiles. */
    val sm: Float get() = dp(8).toFloat()

    /** 12dp: cards, fields and buttons. */
    val md: Float get() = dp(12).toFloat()

    /** 16dp: sheets, banners and large panels. */
    val lg: Float get() = dp(16).toFloat()

    /**
     * 999dp: fully rounded ends. GradientDrawable clamps the radius to half the shorter side,
     * so any chip or indicator gets semicircular ends.
     */
    val pill: Float get() = dp(999).toFloat()
}
