package app.core

/** Style ids the dialogs are built with (one dialog theme, under both names callers use). */
object ThemeRes {
    val dialogTheme = com.dorletec.generator.R.style.DialogTheme
    val dialog_theme = com.dorletec.generator.R.style.DialogTheme
}
