/*
 * Incomplete job state that holds a node list and always reports itself inactive.
 */
package app.core

private class ListIncomplete(
  override val list: NodeList
) : Incomplete {
  override val isActive: Boolean get() = false

  override fun toString(): String = super.toString()
}
