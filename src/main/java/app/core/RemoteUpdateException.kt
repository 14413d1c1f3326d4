package app.core

/** A build's remote-update step failed; [code] names the failure for the log and the failure dialog. */
class RemoteUpdateException(val code: String, message: String) : Exception(message)
