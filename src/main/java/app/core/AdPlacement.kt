package app.core

/** Where a generated app shows its banner ad. */
enum class AdPlacement { TOP, BOTTOM, NONE }
