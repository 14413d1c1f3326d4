package app.core

/** A build input or output failed a check; the message is shown to the user. */
class BundleValidationException(message: String) : Exception(message)
