/*
 * Exception that carries a numeric status code along with its message.
 */
package app.core

internal class ApiStatusException(message: String, val statusCode: Int) : Exception(message)
