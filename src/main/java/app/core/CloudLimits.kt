/*
 * Value class of app, byte, history-day and domain limits; apps nullable.
 */
package app.core

data class CloudLimits(val apps: Int?, val bytes: Long, val historyDays: Int, val domains: Int)
