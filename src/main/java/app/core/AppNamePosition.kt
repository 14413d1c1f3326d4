package app.core

/** Where the splash screen shows the app name. */
enum class AppNamePosition { CENTER, BOTTOM, NONE }
