package app.core

/** A user-defined side-menu entry. */
data class CustomMenuLink(val name: String, val url: String, val icon: String)
