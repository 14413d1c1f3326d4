package app.core

/** Screen orientation of a generated app. */
enum class ScreenOrientation { PORTRAIT, LANDSCAPE, UNSPECIFIED }
