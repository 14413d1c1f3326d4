/*
 * Wraps a nullable filter reference, which prints as Removed[null] when it is absent.
 */
package app.core

class RemovedRef(
  val reference: BaseElementFilter?
) {
  override fun toString() = "Removed[" + this.reference + "]"
}
