/*
 * Gives an internal name to a LockFreeQueue of PromoteEvent, built with false.
 */
package app.core

internal class ChannelWrapper : LockFreeQueue<PromoteEvent>(false)
