package app.core

/** How a generated app opens links: inside the app or in the same tab. */
enum class LinkOpenMode { INTERNAL, SAME_TAB }
