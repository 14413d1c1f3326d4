/*
 * Callbacks for window counter updates, either connection-wide or per stream with a buffer size.
 * NoOpWindowListener implements both with empty bodies.
 */
package app.core

public interface WindowListener {

  public fun onWindowUpdate(windowCounter: WindowCounter)

  public fun onStreamWindowUpdate(streamId: Int, windowCounter: WindowCounter, bufferSize: Long)

  /** Listener that ignores all window updates. */
  public object NoOpWindowListener : WindowListener {

    override fun onStreamWindowUpdate(
      streamId: Int,
      windowCounter: WindowCounter,
      bufferSize: Long,
    ) {
      // no-op
    }

    override fun onWindowUpdate(windowCounter: WindowCounter) {
      // no-op
    }
  }
}
