package app.core

/** One tab of a generated app's bottom navigation. */
data class BottomTab(val label: String, val url: String, val icon: String)
