/*
 * Two-value ordering direction: ascending or descending.
 */
package app.core

enum class SortOrder {
    ASC, DESC
}
