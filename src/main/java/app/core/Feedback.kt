/*
 * Closed set of two outcomes: a revision that carries feedback text, or a plain dismissal.
 */
package app.core

sealed class Feedback {
    data class Revise(val feedback: String) : Feedback()
    object Dismiss: Feedback()
}
