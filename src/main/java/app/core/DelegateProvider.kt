/*
 * Gives access to an optional Delegate, which may be null.
 */
package app.core

interface DelegateProvider {
    val delegate: Delegate?
}
