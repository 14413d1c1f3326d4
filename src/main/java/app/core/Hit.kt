/*
 * Pairs a hit's description with the table it belongs to.
 */
package app.core

data class Hit(val what: String, val table: String)
