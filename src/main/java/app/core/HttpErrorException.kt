package app.core

// Custom exception to carry the raw error response body
class HttpErrorException(message: String, val rawBody: String) : Exception(message)
