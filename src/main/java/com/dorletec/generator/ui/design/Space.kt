package com.dorletec.generator.ui.design

/**
 * Spacing scale for padding, margins and gaps. Each value is already in pixels, so it goes
 * straight into `setPadding` or a layout param.
 */
object Space {

    /** 4dp: gaps inside a chip or between a label and its caption. */
    val xs: Int get() = dp(4)

    /** 8dp: small gaps between related views. */
    val sm: Int get() = dp(8)

    /** 12dp: padding inside cards and fields. */
    val md: Int get() = dp(12)

    /** 16dp: screen edge padding and gaps between blocks. */
    val lg: Int get() = dp(16)

    /** 24dp: dialog edge padding. */
    val xl: Int get() = dp(24)

    /** 32dp: large gaps around empty states. */
    val xxl: Int get() = dp(32)
}
