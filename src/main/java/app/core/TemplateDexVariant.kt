package app.core

/** Pre-compiled template code a build ships: full, lean (with ads) or without ads. */
enum class TemplateDexVariant { FULL, LEAN, NOADS }
