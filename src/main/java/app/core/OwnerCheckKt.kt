/*
 * Rethrows the receiving OwnershipException unless its owner is the very same instance as the
 * given owner.
 */
package app.core

fun OwnershipException.checkOwner(owner: Any?) {
    if (this.owner !== owner) throw this
}
