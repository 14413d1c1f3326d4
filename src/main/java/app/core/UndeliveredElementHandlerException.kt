package app.core

/** Thrown when a channel's handler for an element that was never delivered fails itself. */
class UndeliveredElementHandlerException(message: String, cause: Throwable) : RuntimeException(message, cause)
