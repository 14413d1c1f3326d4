/*
 * Keeps a value with its recorded hash code; verifyImmutable fails if the current hash differs.
 */
package app.core

internal class ImmutableValueHolder<T>(
  val value: T,
  val hashCode: Int
) : DataState<T>() {

  fun verifyImmutable() {
    check((value?.hashCode() ?: 0) == hashCode) {
      "Data in DataStore was mutated but DataStore is only compatible with Immutable types."
    }
  }
}
