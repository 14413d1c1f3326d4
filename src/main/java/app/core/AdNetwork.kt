package app.core

/** Ad network of a generated app. */
enum class AdNetwork { ADMOB, BOTH }
