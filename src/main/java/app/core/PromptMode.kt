package app.core

/** How strongly the remote config asks for an update. */
enum class PromptMode { FORCE, SOFT, NONE }
